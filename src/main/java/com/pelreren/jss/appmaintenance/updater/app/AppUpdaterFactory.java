package com.pelreren.jss.appmaintenance.updater.app;

import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.objects.macapp.MacApp;

/**
 * The updater for a type of app.
 */
public class AppUpdaterFactory
{
    private AppUpdaterFactory()
    {
    }

    /** A MacAppUpdater for Mac apps, an IOSAppUpdater for mobile device apps. */
    public static AppUpdater<?> buildAppUpdaterFor(Class<?> appClass)
    {
        // Any class that is not MacApp or a subclass of it gets the iOS updater, even a class that
        // is not an app.
        return MacApp.class.isAssignableFrom(appClass) ? new MacAppUpdater() : new IOSAppUpdater();
    }
}
