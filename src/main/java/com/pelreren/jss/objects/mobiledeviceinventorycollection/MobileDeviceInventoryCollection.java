package com.pelreren.jss.objects.mobiledeviceinventorycollection;

/**
 * The inventory collection settings for mobile devices (the one row of
 * mobile_device_inventory_collection).
 */
public class MobileDeviceInventoryCollection
{
    private final boolean updateLDAPInfoOnMobileDeviceInventorySubmissions;

    public MobileDeviceInventoryCollection(boolean updateLDAPInfoOnMobileDeviceInventorySubmissions)
    {
        this.updateLDAPInfoOnMobileDeviceInventorySubmissions = updateLDAPInfoOnMobileDeviceInventorySubmissions;
    }

    /** Whether a device's user and location are looked up again in LDAP each time it reports inventory. */
    public boolean isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()
    {
        return updateLDAPInfoOnMobileDeviceInventorySubmissions;
    }
}
