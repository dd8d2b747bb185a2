package com.pelreren.jss.appmaintenance.updater.app;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends the current version of apps to the devices they are installed on, by queueing the app's
 * installation again.
 */
public abstract class AppUpdater<P>
{
    private static final Logger jamfLog = Logger.getLogger(AppUpdater.class);

    /**
     * Each subclass takes the proxy type of its kind of app; AppUpdaterFactory picks the subclass.
     */
    public abstract void sendUpdates(List<P> apps);

    /**
     * The IDs (in the column: device_id or computer_id) of the devices that acknowledged an
     * installation of the app.
     */
    protected static List<Integer> getDevicesWithAppInstalled(String idColumn, int appID)
    {
        // idColumn is pasted into the SQL text, so it must be one of the fixed column names the
        // subclasses pass. Only acknowledged InstallApplication commands for this app count.
        // DISTINCT lists a device once however often it acknowledged, and ids of 0 or less are
        // left out.
        List<Integer> ids = DataSource.runSelect("SELECT DISTINCT " + idColumn + " AS id FROM mobile_device_management_commands WHERE command=? AND profile_id=? AND apns_result_status=? AND "
            + idColumn + ">0", jamfLog, new RsFunction<List<Integer>>()
            {
                @Override
                public List<Integer> apply(ResultSet rs) throws SQLException
                {
                    List<Integer> found = new ArrayList<Integer>();
                    // A null result set yields an empty list.
                    while (rs != null && rs.next())
                    {
                        found.add(rs.getInt("id"));
                    }
                    return found;
                }
            }, MDMCommand.InstallApplication.getCommandName(), appID, "Acknowledged");
        // A null result from runSelect becomes an empty list, so callers can always iterate.
        return ids == null ? new ArrayList<Integer>() : ids;
    }
}
