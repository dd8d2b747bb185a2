package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;

import org.apache.log4j.Logger;

/**
 * Keeps Self Service for computers in step with SSO: once SSO is turned on for it, users sign in
 * to Self Service.
 */
public class SSOSelfServiceHelper
{
    private static final Logger jamfLog = Logger.getLogger(SSOSelfServiceHelper.class);

    /** Makes Self Service ask users to sign in (self_service.user_login_level). */
    public boolean updateSelfServiceAccessLevel()
    {
        // The ordinal is what is stored, so the order of NetworkUserLoginOptions must not change.
        int required = SelfServiceHelper.NetworkUserLoginOptions.LoginRequired.ordinal();
        // The update only counts if the level reads back as LoginRequired. Otherwise a row is
        // inserted with notifications off.
        if (DataSource.runQuery("UPDATE self_service SET user_login_level=?", jamfLog, required)
                && SelfServiceHelper.getSelfService().getUserLoginLevelType() == SelfServiceHelper.NetworkUserLoginOptions.LoginRequired)
        {
            return true;
        }
        return DataSource.runQuery("INSERT INTO self_service (notifications_enabled, user_login_level) VALUES (0, ?)", jamfLog, required);
    }
}
