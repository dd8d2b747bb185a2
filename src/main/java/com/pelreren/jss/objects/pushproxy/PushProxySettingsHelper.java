package com.pelreren.jss.objects.pushproxy;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the push proxy settings (push_proxy_settings): the proxy that sends push notifications
 * for the server.
 */
public class PushProxySettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(PushProxySettingsHelper.class);

    /** Whether a push proxy is set up: a proxy URL and its authorization token are stored. */
    public static boolean isConfigured()
    {
        Boolean configured = DataSource.runSelect("SELECT proxy_url, auth_token_encrypted FROM push_proxy_settings", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() && !rs.getString("proxy_url").trim().isEmpty() && !rs.getString("auth_token_encrypted").isEmpty();
            }
        });
        return configured != null && configured;
    }
}
