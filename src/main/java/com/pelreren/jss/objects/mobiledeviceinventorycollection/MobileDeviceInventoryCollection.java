package com.pelreren.jss.objects.mobiledeviceinventorycollection;

/**
 * The inventory collection settings for mobile devices (the one row of
 * mobile_device_inventory_collection).
 */
public class MobileDeviceInventoryCollection
{
    /**
     * This is fixed at construction. The other settings have package-private setters, so only this
     * package, such as the helper reading the stored row, changes them.
     */
    private final boolean updateLDAPInfoOnMobileDeviceInventorySubmissions;
    /**
     * Empty until set. It becomes null if the stored frequency column is SQL NULL.
     */
    private String frequency = "";
    private boolean collectUnmanagedApps;
    private boolean monitorBeacons;

    public MobileDeviceInventoryCollection(boolean updateLDAPInfoOnMobileDeviceInventorySubmissions)
    {
        this.updateLDAPInfoOnMobileDeviceInventorySubmissions = updateLDAPInfoOnMobileDeviceInventorySubmissions;
    }

    /** Whether a device's user and location are looked up again in LDAP each time it reports inventory. */
    public boolean isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()
    {
        return updateLDAPInfoOnMobileDeviceInventorySubmissions;
    }

    /** How often devices are asked for inventory (e.g. "Daily"). */
    public String getFrequency()
    {
        return frequency;
    }

    void setFrequency(String frequency)
    {
        this.frequency = frequency;
    }

    /** Whether apps not installed by management are collected too. */
    public boolean isCollectUnmanagedApps()
    {
        return collectUnmanagedApps;
    }

    void setCollectUnmanagedApps(boolean collectUnmanagedApps)
    {
        this.collectUnmanagedApps = collectUnmanagedApps;
    }

    /** Whether devices report the iBeacon regions they are in. */
    public boolean isMonitorBeacons()
    {
        return monitorBeacons;
    }

    void setMonitorBeacons(boolean monitorBeacons)
    {
        this.monitorBeacons = monitorBeacons;
    }
}
