/*
 * Holds one HTTP proxy configuration as plain mutable fields. ExternalCommunicationSettingsHelper
 * fills it from the http_proxy_settings row, decrypting the password first, and getHostConfig
 * reads only the enabled flag, host and port.
 */
package com.pelreren.jss.utils.externalcomm;

/**
 * The HTTP proxy the server uses for outside services; not enabled when none is configured.
 */
public class HttpProxySettings
{
    /**
     * Starts false, so a freshly constructed instance, which the helper returns when no row is
     * stored, leaves requests unproxied.
     */
    private boolean proxyEnabled;
    /**
     * Text fields start as empty strings, but the setters store whatever is passed, including null
     * read from a NULL column.
     */
    private String proxyHost = "";
    private int proxyPort;
    private String authUsername = "";
    private String authPassword = "";

    public boolean isProxyEnabled()
    {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled)
    {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getAuthUsername()
    {
        return authUsername;
    }

    public void setAuthUsername(String authUsername)
    {
        this.authUsername = authUsername;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }
}
