/*
 * Returns MobileDeviceHelper's default instance, typed for MobileDevice, for iOS device lookups;
 * the class adds no state or logic of its own.
 */
package com.pelreren.jss.objects.iosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;

/**
 * The helper that looks up iOS devices.
 */
public class IOSDeviceHelper
{
    public static MobileDeviceHelper<MobileDevice> getDefaultInstance()
    {
        return MobileDeviceHelper.getDefaultInstance();
    }
}
