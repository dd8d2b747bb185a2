package com.pelreren.jss.objects.system.sso;

/**
 * The identity providers the SSO settings name, with the session timeout (minutes) each issues
 * by default. A name that is none of them is Other.
 */
public enum SSOProviders
{
    /**
     * providerName is what is stored and matched, not the constant name; Ping's differs ("Ping
     * Identity").
     */
    ADFS("ADFS", 480),
    Okta("Okta", 120),
    OneLogin("OneLogin", 480),
    Ping("Ping Identity", 480),
    Shibboleth("Shibboleth", 480),
    Other("Other", 480);

    private final String providerName;
    private final int defaultTokenTimeout;

    SSOProviders(String providerName, int defaultTokenTimeout)
    {
        this.providerName = providerName;
        this.defaultTokenTimeout = defaultTokenTimeout;
    }

    public String providerName()
    {
        return providerName;
    }

    public int getDefaultTokenTimeout()
    {
        return defaultTokenTimeout;
    }

    /** The provider with this name, or Other. */
    public static SSOProviders getProvider(String name)
    {
        // Matching is exact and case-sensitive. Null or an unlisted name gives Other.
        for (SSOProviders provider : values())
        {
            if (provider.providerName.equals(name))
            {
                return provider;
            }
        }
        return Other;
    }
}
