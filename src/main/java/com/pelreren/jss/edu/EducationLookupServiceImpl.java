/*
 * Reads and clears the record of which education payload a device has, using the device's MDM
 * command history. Both methods share one filter, so a lookup only sees installs that the clearing
 * step has not yet marked inactive.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The hash of the education payload a device has is the one carried by its last acknowledged
 * install of the education profile (profile ID -8). Forgetting it marks those installs inactive,
 * so the next evaluation sends the profile again.
 */
public class EducationLookupServiceImpl implements EducationLookupService
{
    private static final Logger jamfLog = Logger.getLogger(EducationLookupServiceImpl.class);
    private static final EducationLookupServiceImpl instance = new EducationLookupServiceImpl();
    /**
     * Has two placeholders, device ID then command name, and both queries bind them in that order.
     */
    private static final String INSTALLED = "device_id = ? AND command = ? AND profile_id = -8 AND apns_result_status = 'Acknowledged' AND inactive = 0";

    public static EducationLookupServiceImpl getInstance()
    {
        return instance;
    }

    @Override
    public String lookupHashForDevice(MobileDevice device)
    {
        // Rows are ordered newest completion first, and the command ID breaks ties between rows
        // completed at the same moment, so LIMIT 1 always picks the same row.
        String attributes = DataSource.runSelect("SELECT command_attributes FROM mobile_device_management_commands WHERE " + INSTALLED
                + " ORDER BY date_completed_epoch DESC, mobile_device_management_command_id DESC LIMIT 1", jamfLog, new RsFunction<String>()
                {
                    @Override
                    public String apply(ResultSet rs) throws SQLException
                    {
                        // When no row matches, the attributes are null.
                        return rs != null && rs.next() ? rs.getString(1) : null;
                    }
                }, device.getID(), MDMCommand.InstallProfile.getCommandName());
        MDMCommandAttributes commandAttributes = MDMCommandAttributes.deserialize(attributes);
        // If deserialize returns null, the hash is null.
        return commandAttributes == null ? null : commandAttributes.getEduHash();
    }

    public void deleteHashForDevice(int mobileDeviceId)
    {
        // Every matching row is marked, not just the newest, so an older acknowledged install
        // cannot come back in the next lookup.
        DataSource.runQuery("UPDATE mobile_device_management_commands SET inactive = 1 WHERE " + INSTALLED, jamfLog,
                mobileDeviceId, MDMCommand.InstallProfile.getCommandName());
    }
}
