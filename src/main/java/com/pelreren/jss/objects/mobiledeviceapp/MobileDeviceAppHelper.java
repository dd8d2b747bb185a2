package com.pelreren.jss.objects.mobiledeviceapp;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Stores mobile device apps in mobile_device_apps.
 */
public class MobileDeviceAppHelper extends AppHelper<MobileDeviceApp>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceAppHelper.class);
    private static final String SELECT = "SELECT * FROM mobile_device_apps";
    private static final String[] COLUMNS = ArrayUtils.addAll(App.COLUMNS, MobileDeviceApp.COLUMNS);
    private static final MobileDeviceAppHelper INSTANCE = new MobileDeviceAppHelper();

    private static final RsFunction<List<MobileDeviceApp>> READER = new RsFunction<List<MobileDeviceApp>>()
    {
        @Override
        public List<MobileDeviceApp> apply(ResultSet rs) throws SQLException
        {
            List<MobileDeviceApp> apps = new ArrayList<MobileDeviceApp>();
            while (rs != null && rs.next())
            {
                MobileDeviceApp app = new MobileDeviceApp();
                app.setID(rs.getInt("mobile_device_app_id"));
                app.readRow(rs);
                apps.add(app);
            }
            return apps;
        }
    };

    public MobileDeviceAppHelper()
    {
        super(new MobileDeviceApp(), "mobile_device_apps", "mobile_device_app_id", COLUMNS);
    }

    public static MobileDeviceAppHelper getInstance()
    {
        return INSTANCE;
    }

    private static List<MobileDeviceApp> select(String where, Object... params)
    {
        List<MobileDeviceApp> apps = DataSource.runSelect(SELECT + where, jamfLog, READER, params);
        return apps == null ? new ArrayList<MobileDeviceApp>() : apps;
    }

    /**
     * Every app, ordered by name; a new list on each call.
     */
    public static List<MobileDeviceApp> getMobileDeviceApps()
    {
        return select(" ORDER BY name");
    }

    /**
     * Each app's display text, "name version", by app ID.
     */
    public static Map<Integer, String> getAppsNameVersionAndID()
    {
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
        return INSTANCE.read(NumberUtils.toInt(id, -1), null);
    }

    /** The app with the name, with its scope and categories; null when there is none. */
    public static MobileDeviceApp getMobileDeviceAppByName(String name)
    {
        List<MobileDeviceApp> apps = select(" WHERE name=? ORDER BY mobile_device_app_id", name);
        return apps.isEmpty() ? null : INSTANCE.read(apps.get(0).getID(), null);
    }

    /** The apps with the bundle ID (one for each version), with their scope and categories. */
    public static List<MobileDeviceApp> getMobileDeviceAppsByBundleID(String bundleID)
    {
        List<MobileDeviceApp> apps = select(" WHERE bundle_id=? ORDER BY mobile_device_app_id", bundleID);
        for (MobileDeviceApp app : apps)
        {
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
        return App.getTotalAndFreeCodeCounts(new MobileDeviceApp().getObjectID());
    }

    /** A new app filled from what the App Store (or the VPP content lookup) found. */
    public MobileDeviceApp buildFromAppStoreSearchResult(AppStoreSearchResult result)
    {
        MobileDeviceApp app = new MobileDeviceApp();
        app.fillFromStoreResult(result);
        return app;
    }

    /** A new app for the App Store app with the ID in the country's store; null when there is none. */
    public MobileDeviceApp findFromAppStore(String country, String adamId)
    {
        AppStoreSearchResult result = ITunesStoreUtils.lookup(country, adamId);
        return result == null ? null : buildFromAppStoreSearchResult(result);
    }

    @Override
    protected MobileDeviceApp read(int id)
    {
        List<MobileDeviceApp> apps = select(" WHERE mobile_device_app_id=?", id);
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
        return buildFrequencyDistributionList("SELECT 'Mobile Device App' AS metricType, COUNT(*) AS cnt FROM mobile_device_apps");
    }
}
