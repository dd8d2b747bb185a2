package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.AppHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stores mobile device apps in mobile_device_apps.
 */
public class MobileDeviceAppHelper extends AppHelper<MobileDeviceApp>
{
    /**
     * App's columns come first, then MobileDeviceApp's; this one array is what the superclass is
     * given.
     */
    private static final String[] COLUMNS = ArrayUtils.addAll(App.COLUMNS, MobileDeviceApp.COLUMNS);
    /**
     * COLUMNS must stay declared above INSTANCE. Static fields are set in source order, so the
     * constructor would otherwise pass a null COLUMNS.
     */
    private static final MobileDeviceAppHelper INSTANCE = new MobileDeviceAppHelper();

    public MobileDeviceAppHelper()
    {
        super(new MobileDeviceApp(), "mobile_device_apps", "mobile_device_app_id", COLUMNS);
    }

    public static MobileDeviceAppHelper getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected MobileDeviceApp newApp()
    {
        return new MobileDeviceApp();
    }

    /**
     * Every app, ordered by name; a new list on each call.
     */
    public static List<MobileDeviceApp> getMobileDeviceApps()
    {
        return INSTANCE.select(" ORDER BY name");
    }

    /**
     * Each app's display text, "name version", by app ID.
     */
    public static Map<Integer, String> getAppsNameVersionAndID()
    {
        // A LinkedHashMap keeps the name order of getMobileDeviceApps(). For example, "Maps" at
        // version "2.1" gives "Maps 2.1".
        Map<Integer, String> names = new LinkedHashMap<>();
        for (MobileDeviceApp app : getMobileDeviceApps())
        {
            names.put(app.getID(), app.getName() + " " + app.getVersion());
        }
        return names;
    }

    /** The app with the ID (a number as text), with its scope and categories; null when there is none. */
    public static MobileDeviceApp getMobileDeviceAppByID(String id)
    {
        // toInt gives -1 for null or non-numeric text, so such input is looked up as ID -1.
        return INSTANCE.read(NumberUtils.toInt(id, -1), null);
    }

    /** The app with the name, with its scope and categories; null when there is none. */
    public static MobileDeviceApp getMobileDeviceAppByName(String name)
    {
        // When several apps share the name, the lowest ID wins. The row is then read again by ID
        // to load its scope and categories.
        List<MobileDeviceApp> apps = INSTANCE.select(" WHERE name=? ORDER BY mobile_device_app_id", name);
        return apps.isEmpty() ? null : INSTANCE.read(apps.get(0).getID(), null);
    }

    /** The apps with the bundle ID (one for each version), with their scope and categories. */
    public static List<MobileDeviceApp> getMobileDeviceAppsByBundleID(String bundleID)
    {
        List<MobileDeviceApp> apps = INSTANCE.select(" WHERE bundle_id=? ORDER BY mobile_device_app_id", bundleID);
        for (MobileDeviceApp app : apps)
        {
            // Rows from select are filled in one by one with their scope and attached data.
            app.lookupScope();
            app.readAttached();
        }
        return apps;
    }

    public static void lookupVPPCodes(MobileDeviceApp app)
    {
        app.lookupVPPCodes();
    }

    /** For each app with VPP codes, by app ID: (number of codes, number not redeemed). */
    public static Map<Integer, Pair<Integer, Integer>> getAllTotalAndFreeCodeCountsForApps()
    {
        // The fresh instance is used only for its object ID, which picks the type of app whose
        // codes are counted.
        return App.getTotalAndFreeCodeCounts(new MobileDeviceApp().getObjectID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT 'Mobile Device App' AS metricType, COUNT(*) AS cnt FROM mobile_device_apps");
    }
}
