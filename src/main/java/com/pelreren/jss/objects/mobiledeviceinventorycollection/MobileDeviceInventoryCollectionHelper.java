/*
 * Loads the single inventory collection settings row into a MobileDeviceInventoryCollection, and
 * falls back to a default object when nothing is read.
 */
package com.pelreren.jss.objects.mobiledeviceinventorycollection;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MobileDeviceInventoryCollectionHelper
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceInventoryCollectionHelper.class);

    /**
     * Reads the stored settings; without a stored row (or on a read error) LDAP information is not
     * updated on inventory submissions and nothing else is collected.
     */
    public static MobileDeviceInventoryCollection getInventoryCollection()
    {
        MobileDeviceInventoryCollection collection = DataSource.runSelect("SELECT * FROM mobile_device_inventory_collection", jamfLog, new RsFunction<MobileDeviceInventoryCollection>()
        {
            @Override
            public MobileDeviceInventoryCollection apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read; an empty table yields null, which the return below
                // turns into defaults.
                if (rs == null || !rs.next())
                {
                    return null;
                }
                // Flags are true only for the stored value 1; any other number reads as false.
                MobileDeviceInventoryCollection c = new MobileDeviceInventoryCollection(rs.getInt("update_ldap_info_on_inventory_submissions") == 1);
                c.setFrequency(rs.getString("frequency"));
                c.setCollectUnmanagedApps(rs.getInt("collect_unmanaged_apps") == 1);
                c.setMonitorBeacons(rs.getInt("monitor_beacons") == 1);
                return c;
            }
        });
        // The fallback leaves frequency empty and every flag false.
        return collection == null ? new MobileDeviceInventoryCollection(false) : collection;
    }
}
