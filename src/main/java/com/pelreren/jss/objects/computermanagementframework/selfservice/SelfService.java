package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.core.objects.ISelfService;

/**
 * The global settings of Self Service for computers.
 */
public class SelfService implements ISelfService
{
    private final boolean notificationsEnabled;
    private final SelfServiceHelper.NetworkUserLoginOptions userLoginLevelType;

    /**
     * Package-private, so only classes in this package build one. Both fields are final and do not
     * change after construction.
     */
    SelfService(boolean notificationsEnabled, SelfServiceHelper.NetworkUserLoginOptions userLoginLevelType)
    {
        this.notificationsEnabled = notificationsEnabled;
        this.userLoginLevelType = userLoginLevelType;
    }

    /** Whether users must, may or need not sign in to Self Service. */
    public SelfServiceHelper.NetworkUserLoginOptions getUserLoginLevelType()
    {
        return userLoginLevelType;
    }

    /** Whether Self Service may show notifications for the items it offers. */
    public boolean isNotificationsEnabled()
    {
        return notificationsEnabled;
    }
}
