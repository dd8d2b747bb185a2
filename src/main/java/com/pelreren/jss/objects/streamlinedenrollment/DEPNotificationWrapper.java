package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;

/**
 * A Device Enrollment Program notification (list, assign or remove devices, define the profile).
 */
public class DEPNotificationWrapper extends UINotificationWrapper
{
    /**
     * Wraps the notification as given; all behaviour comes from UINotificationWrapper.
     */
    public DEPNotificationWrapper(UINotification notification)
    {
        super(notification);
    }
}
