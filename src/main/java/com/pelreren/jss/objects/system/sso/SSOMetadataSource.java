package com.pelreren.jss.objects.system.sso;

/**
 * Where the identity provider's metadata comes from: a URL, an uploaded file, or not known yet.
 * The name is the value of the page's choice.
 */
public enum SSOMetadataSource
{
    UNKNOWN, URL, FILE;

    public String getName()
    {
        return name();
    }

    /** The source with this name, or UNKNOWN. */
    public static SSOMetadataSource fromName(String name)
    {
        // Matching is exact and case-sensitive. Null or any other value gives UNKNOWN.
        for (SSOMetadataSource source : values())
        {
            if (source.name().equals(name))
            {
                return source;
            }
        }
        return UNKNOWN;
    }
}
