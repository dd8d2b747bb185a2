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
     * updated on inventory submissions.
     */
    public static MobileDeviceInventoryCollection getInventoryCollection()
    {
        Boolean update = DataSource.runSelect("SELECT update_ldap_info_on_inventory_submissions FROM mobile_device_inventory_collection", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() && rs.getInt("update_ldap_info_on_inventory_submissions") == 1;
            }
        });
        return new MobileDeviceInventoryCollection(update != null && update);
    }
}
