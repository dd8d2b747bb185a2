package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.core.objects.ISelfService;

/**
 * The global settings of Self Service for computers.
 */
public class SelfService implements ISelfService
{
    private final boolean notificationsEnabled;

    SelfService(boolean notificationsEnabled)
    {
        this.notificationsEnabled = notificationsEnabled;
    }

    /** Whether Self Service may show notifications for the items it offers. */
    public boolean isNotificationsEnabled()
    {
        return notificationsEnabled;
    }
}
