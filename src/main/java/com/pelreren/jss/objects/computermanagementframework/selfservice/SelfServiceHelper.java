package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SelfServiceHelper
{
    private static final Logger jamfLog = Logger.getLogger(SelfServiceHelper.class);

    /** How users sign in to Self Service, stored by its ordinal (user_login_level). */
    public enum NetworkUserLoginOptions
    {
        /**
         * The stored user_login_level indexes values(), so reordering or inserting constants
         * changes what existing rows mean.
         */
        Anonymous, LoginOptional, LoginRequired
    }

    /**
     * Reads the stored settings (one row of self_service); without a row, or on a read error,
     * notifications are off and no sign-in is asked.
     */
    public static SelfService getSelfService()
    {
        SelfService selfService = DataSource.runSelect("SELECT notifications_enabled, user_login_level FROM self_service", jamfLog, new RsFunction<SelfService>()
        {
            @Override
            public SelfService apply(ResultSet rs) throws SQLException
            {
                if (rs == null || !rs.next())
                {
                    return null;
                }
                int level = rs.getInt("user_login_level");
                NetworkUserLoginOptions[] options = NetworkUserLoginOptions.values();
                // A level outside 0..2 falls back to Anonymous rather than failing. Notifications
                // are on only for exactly 1, so 2 reads as off.
                return new SelfService(rs.getInt("notifications_enabled") == 1, level >= 0 && level < options.length ? options[level] : NetworkUserLoginOptions.Anonymous);
            }
        });
        return selfService == null ? new SelfService(false, NetworkUserLoginOptions.Anonymous) : selfService;
    }
}
