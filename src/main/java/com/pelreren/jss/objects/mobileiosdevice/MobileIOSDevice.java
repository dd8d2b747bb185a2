package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * An iPhone, iPad or iPod touch.
 */
public class MobileIOSDevice extends MobileDevice
{
    /**
     * Holds no state of its own beyond MobileDevice.
     */
    public MobileIOSDevice()
    {
        super();
    }
}
