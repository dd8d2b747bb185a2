/*
 * Holds one app's store record, set once through the constructor and then only read through
 * getters; every field is final, so an instance never changes after it is built.
 */
package com.pelreren.jss.objects.itunes;

import java.io.Serializable;

/**
 * An app found in the App Store (search or lookup) or named by the VPP content lookup.
 */
public class AppStoreSearchResult implements Serializable
{
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String adamId;
    private final String name;
    private final String company;
    private final String bundleId;
    private final String version;
    private final String url;
    private final String description;
    private final boolean free;

    /**
     * Arguments are stored as given, with no null or format checks, so any of the string fields
     * may be null and callers of the getters should allow for that.
     */
    public AppStoreSearchResult(String adamId, String name, String company, String bundleId, String version, String url, String description, boolean free)
    {
        this.adamId = adamId;
        this.name = name;
        this.company = company;
        this.bundleId = bundleId;
        this.version = version;
        this.url = url;
        this.description = description;
        this.free = free;
    }

    public String getAdamId()
    {
        return adamId;
    }

    public String getName()
    {
        return name;
    }

    /** The seller of the app. */
    public String getCompany()
    {
        return company;
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public String getVersion()
    {
        return version;
    }

    /** The app's page in the store. */
    public String getUrl()
    {
        return url;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isFree()
    {
        return free;
    }
}
