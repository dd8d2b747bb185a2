package com.pelreren.jss.objects.app;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The installation of apps on devices, through InstallApplication commands whose profile_id
 * holds the app's ID.
 */
public class AppDeployment
{
    private static final Logger jamfLog = Logger.getLogger(AppDeployment.class);

    /**
     * True when an install of the app on the device is queued (pending) or was acknowledged, so
     * the app is managed there; a failed install counts as neither.
     */
    public static boolean isAppDeploymentPendingOrManaged(AppleMDMCapable device, int appID)
    {
        // Counts the device's InstallApplication commands for this app, leaving out those whose
        // status is "Error", so a failed install does not count as pending or managed.
        Boolean found = DataSource.runSelect("SELECT COUNT(*) AS cnt FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=? AND apns_result_status<>?", jamfLog,
            new RsFunction<Boolean>()
            {
                @Override
                public Boolean apply(ResultSet rs) throws SQLException
                {
                    // COUNT(*) returns one row; a null or empty result set counts as not found.
                    return rs != null && rs.next() && rs.getInt("cnt") > 0;
                }
            }, device.getID(), MDMCommand.InstallApplication.getCommandName(), appID, "Error");
        // A null result from runSelect counts as not found.
        return found != null && found;
    }

    /**
     * Records the install state the device reported for the app (for instance "NeedsRedemption")
     * on the app's row of the device's deployment queue.
     */
    public static boolean updateStatusForAppDeploymentQueue(AppleMDMCapable device, int appID, String state)
    {
        // Updates every queue row for this device and app; the result is what runQuery reports.
        return DataSource.runQuery("UPDATE mobile_device_app_deployment_queue SET status=? WHERE device_id=? AND mobile_device_app_id=?", jamfLog, state, device.getID(), appID);
    }
}
