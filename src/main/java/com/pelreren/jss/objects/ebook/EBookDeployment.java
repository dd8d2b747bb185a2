package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;

import org.apache.log4j.Logger;

/**
 * The installation of books on devices, through InstallMedia commands whose profile_id holds the
 * book's ID.
 */
public class EBookDeployment
{
    private static final Logger jamfLog = Logger.getLogger(EBookDeployment.class);

    /** Cancels the device's unacknowledged install of the book; false when the delete failed. */
    public static boolean deleteEBookInstallCommand(int deviceID, int ebookID)
    {
        // Acknowledged commands are kept, so a finished install stays on record. Commands in any
        // other status are removed. The result is runQuery's own.
        return DataSource.runQuery("DELETE FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=? AND apns_result_status<>?", jamfLog,
            deviceID, MDMCommand.InstallMedia.getCommandName(), ebookID, "Acknowledged");
    }
}
