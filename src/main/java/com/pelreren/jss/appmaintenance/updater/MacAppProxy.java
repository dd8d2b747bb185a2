package com.pelreren.jss.appmaintenance.updater;

import com.pelreren.jss.objects.macapp.MacApp;

/**
 * A Mac app handed to the app updater.
 */
public class MacAppProxy
{
    /**
     * Holds only the app. The updater reads its ID to find the computers that have it installed.
     */
    private final MacApp app;

    public MacAppProxy(MacApp app)
    {
        this.app = app;
    }

    public MacApp getApp()
    {
        return app;
    }
}
