package com.pelreren.jss.objects.userpreferences.notifications;

/**
 * Events an account can be notified of.
 */
public class UserNotifications
{
    /**
     * The enum has no fields; each event is only its constant name.
     */
    public enum UserNotificationEvent
    {
        JSS_SERVICE_RESTART, PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE
    }
}
