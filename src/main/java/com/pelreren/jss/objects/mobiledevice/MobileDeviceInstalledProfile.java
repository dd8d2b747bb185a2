/*
 * A plain value holder for one profile a device reported as installed; each field has a getter and
 * a setter with no checks, so any value, null included, is stored as given.
 */
package com.pelreren.jss.objects.mobiledevice;

/**
 * A configuration profile a device reported as installed (mobile_device_installed_profiles).
 */
public class MobileDeviceInstalledProfile
{
    /**
     * The string fields stay null until their setters are called.
     */
    private String displayName;
    private String uuid;
    private String identifier;
    private String version;
    /**
     * 0 until setLastInstallEpoch is called.
     */
    private long lastInstallEpoch;
    /**
     * false until set.
     */
    private boolean payloadRemovalDisallowed;


    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public long getLastInstallEpoch()
    {
        return lastInstallEpoch;
    }

    public void setLastInstallEpoch(long lastInstallEpoch)
    {
        this.lastInstallEpoch = lastInstallEpoch;
    }

    public boolean isPayloadRemovalDisallowed()
    {
        return payloadRemovalDisallowed;
    }

    public void setPayloadRemovalDisallowed(boolean payloadRemovalDisallowed)
    {
        this.payloadRemovalDisallowed = payloadRemovalDisallowed;
    }
}
