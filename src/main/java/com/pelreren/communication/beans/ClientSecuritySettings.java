package com.pelreren.communication.beans;

/**
 * The security settings of client communication in a server summary.
 */
public class ClientSecuritySettings
{
    /**
     * False until set, so a new summary reports push notifications off.
     */
    private boolean pushNotificationEnabled;

    public boolean isPushNotificationEnabled()
    {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled)
    {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }
}
