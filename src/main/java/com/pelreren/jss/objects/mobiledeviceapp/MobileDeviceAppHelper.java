package com.pelreren.jss.objects.mobiledeviceapp;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores mobile device apps in mobile_device_apps.
 */
public class MobileDeviceAppHelper extends CRUDHelper<MobileDeviceApp>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceAppHelper.class);
    private static final MobileDeviceAppHelper INSTANCE = new MobileDeviceAppHelper();
    private static final String SELECT = "SELECT mobile_device_app_id, app_name, version, bundle_id FROM mobile_device_apps";

    private static final RsFunction<List<MobileDeviceApp>> READER = new RsFunction<List<MobileDeviceApp>>()
    {
        @Override
        public List<MobileDeviceApp> apply(ResultSet rs) throws SQLException
        {
            List<MobileDeviceApp> apps = new ArrayList<>();
            while (rs != null && rs.next())
            {
                MobileDeviceApp app = new MobileDeviceApp();
                app.setID(rs.getInt("mobile_device_app_id"));
                app.setName(rs.getString("app_name"));
                app.setVersion(rs.getString("version"));
                app.setBundleID(rs.getString("bundle_id"));
                apps.add(app);
            }
            return apps;
        }
    };

    private MobileDeviceAppHelper()
    {
        super(new MobileDeviceApp());
    }

    public static MobileDeviceAppHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * Every app, ordered by name; a new list on each call.
     */
    public static List<MobileDeviceApp> getMobileDeviceApps()
    {
        List<MobileDeviceApp> apps = DataSource.runSelect(SELECT + " ORDER BY app_name", jamfLog, READER);
        return apps == null ? new ArrayList<MobileDeviceApp>() : apps;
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

    @Override
    protected boolean create(final MobileDeviceApp app)
    {
        return DataSource.runInsert("INSERT INTO mobile_device_apps (app_name, version, bundle_id) VALUES (?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                app.setID(id);
                return null;
            }
        }, app.getName(), app.getVersion(), app.getBundleID());
    }

    @Override
    protected MobileDeviceApp read(int id)
    {
        List<MobileDeviceApp> apps = DataSource.runSelect(SELECT + " WHERE mobile_device_app_id=?", jamfLog, READER, id);
        return apps == null || apps.isEmpty() ? null : apps.get(0);
    }

    @Override
    protected boolean update(MobileDeviceApp app)
    {
        return DataSource.runQuery("UPDATE mobile_device_apps SET app_name=?, version=?, bundle_id=? WHERE mobile_device_app_id=?", jamfLog, app.getName(), app.getVersion(), app.getBundleID(), app.getID());
    }

    @Override
    protected boolean delete(MobileDeviceApp app)
    {
        return DataSource.runQuery("DELETE FROM mobile_device_apps WHERE mobile_device_app_id=?", jamfLog, app.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT 'Mobile Device App' AS metricType, COUNT(*) AS cnt FROM mobile_device_apps");
    }
}
