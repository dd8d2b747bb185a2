/*
 * Builds the one shared helper for Android devices and registers it in the CRUDHelper cache when
 * the class loads. It hands FilteredMobileDeviceHelper a SQL condition that picks devices by model
 * identifier, and makes Android objects.
 */
package com.pelreren.jss.objects.android;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.FilteredMobileDeviceHelper;

/**
 * Helper for Android devices. Its queries pick the devices whose model identifier contains Android (and not AppleTV).
 */
public class AndroidHelper extends FilteredMobileDeviceHelper<Android>
{
    /**
     * IFNULL turns a missing model identifier into '', which fails the first LIKE, so such devices
     * are left out.
     */
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') LIKE '%Android%' AND IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%AppleTV%'";

    private static final AndroidHelper instance = new AndroidHelper();

    static
    {
        // Runs once, after instance is set, since static initializers run in order.
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public AndroidHelper()
    {
        super(new Android(), FILTER);
    }

    public static AndroidHelper getInstance()
    {
        return instance;
    }

    @Override
    public Android createNewObject()
    {
        return new Android();
    }
}
