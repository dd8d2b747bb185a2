package com.pelreren.jss.appmaintenance.updater;

import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

/**
 * A mobile device app handed to the app updater.
 */
public class IOSAppProxy
{
    /**
     * Holds only the app. The updater reads its ID to find the devices that have it installed.
     */
    private final MobileDeviceApp app;

    public IOSAppProxy(MobileDeviceApp app)
    {
        this.app = app;
    }

    public MobileDeviceApp getApp()
    {
        return app;
    }
}
