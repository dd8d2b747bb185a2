package com.pelreren.jss.objects.android;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;

/**
 * An Android device, managed through the Android management app rather than Apple MDM.
 */
public class Android extends MobileDevice
{
    public Android()
    {
        super();
    }

    @Override
    protected void init()
    {
        // super.init runs first, so only the names below replace the mobile device ones and
        // everything else is kept.
        super.init();
        humanReadableName = "Android Device";
        humanReadableNamePlural = "Android Devices";
    }

    /** Android devices have their own type number so their helper is kept apart from iOS's. */
    @Override
    public int getObjectID()
    {
        return 271;
    }

    @Override
    public MDMCapableType getMDMCapableType()
    {
        // Marks the device as managed through the Android route rather than as an iOS device.
        return MDMCapableType.Android;
    }
}
