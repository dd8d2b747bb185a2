package com.pelreren.jss.utils.externalcomm;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;

/**
 * Reads the settings for talking to outside services: the HTTP proxy (one row of
 * http_proxy_settings; the password is kept encrypted).
 */
public class ExternalCommunicationSettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(ExternalCommunicationSettingsHelper.class);

    /**
     * The stored proxy settings; settings with the proxy disabled when none are stored.
     */
    public static HttpProxySettings getHttpProxySettings()
    {
        // Only the first row is read; any further rows in http_proxy_settings are ignored.
        HttpProxySettings settings = DataSource.runSelect("SELECT proxy_enabled, proxy_host, proxy_port, auth_username, auth_password_encrypted FROM http_proxy_settings", jamfLog, new RsFunction<HttpProxySettings>()
        {
            @Override
            public HttpProxySettings apply(ResultSet rs) throws SQLException
            {
                // No row gives null here, which getHttpProxySettings turns into disabled defaults.
                if (rs == null || !rs.next())
                {
                    return null;
                }
                HttpProxySettings s = new HttpProxySettings();
                // Any stored value other than 1 counts as disabled.
                s.setProxyEnabled(rs.getInt("proxy_enabled") == 1);
                s.setProxyHost(rs.getString("proxy_host"));
                s.setProxyPort(rs.getInt("proxy_port"));
                s.setAuthUsername(rs.getString("auth_username"));
                // The returned settings hold the password already decrypted.
                s.setAuthPassword(PasswordService.decrypt(rs.getString("auth_password_encrypted")));
                return s;
            }
        });
        // Callers never get null, so they can test isProxyEnabled directly.
        return settings == null ? new HttpProxySettings() : settings;
    }

    /**
     * The host configuration of a request to uri: its host, and the proxy when one is enabled.
     */
    public static HostConfiguration getHostConfig(HttpProxySettings proxySettings, URI uri) throws URIException
    {
        HostConfiguration hostConfig = new HostConfiguration();
        // A URIException from the uri reaches the caller.
        hostConfig.setHost(uri);
        // A null proxySettings means a direct connection.
        if (proxySettings != null && proxySettings.isProxyEnabled())
        {
            // Only the proxy host and port are set here; the proxy credentials are not applied.
            hostConfig.setProxy(proxySettings.getProxyHost(), proxySettings.getProxyPort());
        }
        return hostConfig;
    }
}
