/*
 * Provides one shared helper for Apple TVs. It is built when the class loads and registered in the
 * CRUDHelper cache, and it gives its parent a SQL condition on the model identifier so the
 * inherited mobile-device queries return only Apple TVs.
 */
package com.pelreren.jss.objects.appletv;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.FilteredMobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

/**
 * Helper for Apple TVs. Its queries pick the devices whose model identifier contains AppleTV.
 */
public class AppleTVHelper extends FilteredMobileDeviceHelper<AppleTV>
{
    /**
     * IFNULL turns a missing model identifier into an empty string, so the LIKE gives false for
     * such rows rather than NULL.
     */
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') LIKE '%AppleTV%'";

    private static final AppleTVHelper instance = new AppleTVHelper();

    /**
     * Static initializers run in text order, so this runs after instance is assigned; placed above
     * that field, it would register null.
     */
    static
    {
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public AppleTVHelper()
    {
        super(new AppleTV(), FILTER);
    }

    public static AppleTVHelper getInstance()
    {
        return instance;
    }

    @Override
    public AppleTV createNewObject()
    {
        return new AppleTV();
    }

    public static void recalculateConfigurationProfiles(AppleTV device)
    {
        MobileIOSDeviceHelper.recalculateProfilesFor(device);
    }
}
