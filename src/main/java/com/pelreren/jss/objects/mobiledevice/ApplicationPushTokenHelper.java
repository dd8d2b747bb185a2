package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Push tokens that apps on a device (such as Self Service) registered.
 */
public class ApplicationPushTokenHelper
{
    /**
     * Errors are logged, not thrown.
     */
    private static final Logger jamfLog = Logger.getLogger(ApplicationPushTokenHelper.class);

    /** Drops every app push token of the device. */
    public static void removeApplicationPushTokens(MobileDeviceShell device)
    {
        PreparedStatement ps = null;
        try
        {
            // Removes every token of the device at once; with none stored nothing happens.
            ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_device_application_push_tokens WHERE mobile_device_id=?");
            ps.setInt(1, device.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            // The caller cannot tell whether the rows were removed; failures only reach the log.
            jamfLog.error("Error removing application push tokens", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
