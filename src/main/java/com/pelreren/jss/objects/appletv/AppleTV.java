package com.pelreren.jss.objects.appletv;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * An Apple TV. Its AirPlay password is the device's TV password.
 */
public class AppleTV extends MobileDevice
{
    public AppleTV()
    {
        super();
    }

    @Override
    protected void init()
    {
        super.init();
        // Set after super.init so these names replace the inherited ones.
        humanReadableName = "Apple TV";
        humanReadableNamePlural = "Apple TVs";
    }

    @Override
    public int getObjectID()
    {
        return 270;
    }

    public String getPassword()
    {
        // There is no separate AirPlay password field; this is the TV password.
        return getTvPassword();
    }
}
