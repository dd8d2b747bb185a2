package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * iBeacon regions and the devices last reported in range of them (mobile_device_ibeacons).
 */
@Component
public class IBeaconHelper
{
    private static final Logger jamfLog = Logger.getLogger(IBeaconHelper.class);

    /**
     * Sets on the device the names of the iBeacon regions it was last reported in, by name.
     */
    public static void applyIBeaconDeviceProximities(MobileDeviceShell device)
    {
        List<String> regions = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Ordered by region name, so the list comes back in the same order each time.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT ib.name FROM mobile_device_ibeacons mdi JOIN ibeacons ib ON ib.ibeacon_id = mdi.ibeacon_id WHERE mdi.mobile_device_id = ? ORDER BY ib.name");
            ps.setInt(1, device.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                regions.add(rs.getString("name"));
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. Regions read before the failure are still set.
            jamfLog.error("Error looking up the iBeacon regions of mobile device " + device.getID(), e);
        }
        finally
        {
            // Runs on success and on failure alike.
            DataSource.closeResultSet(ps, rs);
        }
        // Always set; the list is empty when there are no rows or the lookup failed early.
        device.setIBeaconRegions(regions);
    }
}
