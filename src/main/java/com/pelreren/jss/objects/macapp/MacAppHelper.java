package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.AppHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Stores Mac apps in mac_apps.
 */
public class MacAppHelper extends AppHelper<MacApp>
{
    private static final Logger jamfLog = Logger.getLogger(MacAppHelper.class);
    private static final String SELECT = "SELECT * FROM mac_apps";

    private static final RsFunction<List<MacApp>> READER = new RsFunction<List<MacApp>>()
    {
        @Override
        public List<MacApp> apply(ResultSet rs) throws SQLException
        {
            List<MacApp> apps = new ArrayList<MacApp>();
            while (rs != null && rs.next())
            {
                MacApp app = new MacApp();
                app.setID(rs.getInt("mac_app_id"));
                app.readRow(rs);
                apps.add(app);
            }
            return apps;
        }
    };

    public MacAppHelper()
    {
        super(new MacApp(), "mac_apps", "mac_app_id", App.COLUMNS);
    }

    private static List<MacApp> select(String where, Object... params)
    {
        List<MacApp> apps = DataSource.runSelect(SELECT + where, jamfLog, READER, params);
        return apps == null ? new ArrayList<MacApp>() : apps;
    }

    /** Every Mac app, ordered by name. */
    public static List<MacApp> getMacApps()
    {
        return select(" ORDER BY name");
    }

    /** The app with the ID (a number as text), with its scope and categories; null when there is none. */
    public static MacApp getMacAppByID(String id)
    {
        return new MacAppHelper().read(NumberUtils.toInt(id, -1), null);
    }

    /** The app with the name, with its scope and categories; null when there is none. */
    public static MacApp getMacAppByName(String name)
    {
        List<MacApp> apps = select(" WHERE name=? ORDER BY mac_app_id", name);
        return apps.isEmpty() ? null : new MacAppHelper().read(apps.get(0).getID(), null);
    }

    /** Another app has the app's name. */
    public static boolean nameExists(MacApp app)
    {
        return !select(" WHERE name=? AND mac_app_id<>?", app.getName(), app.getID()).isEmpty();
    }

    public static void lookupVPPCodes(MacApp app)
    {
        app.lookupVPPCodes();
    }

    /** For each app with VPP codes, by app ID: (number of codes, number not redeemed). */
    public static Map<Integer, Pair<Integer, Integer>> getAllTotalAndFreeCodeCountsForApps()
    {
        return MacApp.getTotalAndFreeCodeCounts(new MacApp().getObjectID());
    }

    /** A new app filled from what the App Store found. */
    public MacApp buildFromAppStoreSearchResult(AppStoreSearchResult result)
    {
        MacApp app = new MacApp();
        app.fillFromStoreResult(result);
        return app;
    }

    /** A new app for the App Store app with the ID in the country's store; null when there is none. */
    public MacApp findFromAppStore(String country, String adamId)
    {
        AppStoreSearchResult result = ITunesStoreUtils.lookup(country, adamId);
        return result == null ? null : buildFromAppStoreSearchResult(result);
    }

    @Override
    protected MacApp read(int id)
    {
        List<MacApp> apps = select(" WHERE mac_app_id=?", id);
        if (apps.isEmpty())
        {
            return null;
        }
        apps.get(0).readAttached();
        return apps.get(0);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT 'Mac App' AS metricType, COUNT(*) AS cnt FROM mac_apps");
    }
}
