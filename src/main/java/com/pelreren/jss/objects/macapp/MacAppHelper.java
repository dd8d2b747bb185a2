package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.AppHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stores Mac apps in mac_apps.
 */
public class MacAppHelper extends AppHelper<MacApp>
{
    /**
     * Shared instance behind the static lookups.
     */
    private static final MacAppHelper INSTANCE = new MacAppHelper();

    public MacAppHelper()
    {
        super(new MacApp(), "mac_apps", "mac_app_id", App.COLUMNS);
    }

    @Override
    protected MacApp newApp()
    {
        return new MacApp();
    }

    /** Every Mac app, ordered by name. */
    public static List<MacApp> getMacApps()
    {
        return INSTANCE.select(" ORDER BY name");
    }

    /** The app with the ID (a number as text), with its scope and categories; null when there is none. */
    public static MacApp getMacAppByID(String id)
    {
        // A null or non-numeric ID becomes -1 before the read.
        return INSTANCE.read(NumberUtils.toInt(id, -1), null);
    }

    /** The app with the name, with its scope and categories; null when there is none. */
    public static MacApp getMacAppByName(String name)
    {
        List<MacApp> apps = INSTANCE.select(" WHERE name=? ORDER BY mac_app_id", name);
        // With duplicate names the lowest ID wins; it is read again to load the scope and
        // categories.
        return apps.isEmpty() ? null : INSTANCE.read(apps.get(0).getID(), null);
    }

    /** Another app has the app's name. */
    public static boolean nameExists(MacApp app)
    {
        // The app's own ID is excluded so an unchanged name does not clash.
        return !INSTANCE.select(" WHERE name=? AND mac_app_id<>?", app.getName(), app.getID()).isEmpty();
    }

    public static void lookupVPPCodes(MacApp app)
    {
        app.lookupVPPCodes();
    }

    /** For each app with VPP codes, by app ID: (number of codes, number not redeemed). */
    public static Map<Integer, Pair<Integer, Integer>> getAllTotalAndFreeCodeCountsForApps()
    {
        // The Mac app object ID chooses which app type's codes are counted.
        return MacApp.getTotalAndFreeCodeCounts(new MacApp().getObjectID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // One count row for all Mac apps, labelled 'Mac App'.
        return buildFrequencyDistributionList("SELECT 'Mac App' AS metricType, COUNT(*) AS cnt FROM mac_apps");
    }
}
