package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One step of an InstallBYOProfile command: installing or removing one BYO profile configuration
 * or app. Rows live in byo_profile_subcommands until the device acknowledges them.
 */
public class BYOProfileSubcommand
{
    private final int id;
    private final int commandId;
    private final int mobileDeviceId;
    private final int applicationId;
    private final int mdmErrorCode;
    private final String mdmErrorDescription;

    /**
     * Reads the row the result set is on now; the caller must already have moved it there.
     */
    public BYOProfileSubcommand(ResultSet rs) throws SQLException
    {
        id = rs.getInt("byo_profile_subcommand_id");
        commandId = rs.getInt("mobile_device_management_command_id");
        mobileDeviceId = rs.getInt("mobile_device_id");
        // getInt returns 0 for a NULL column, so a NULL id reads as 0, not -1.
        applicationId = rs.getInt("mobile_device_app_id");
        mdmErrorCode = rs.getInt("error_code");
        // Holds whatever updateStatus last wrote; it is blank when the device reported no error.
        mdmErrorDescription = rs.getString("error_description");
    }

    public int getId()
    {
        return id;
    }

    public int getCommandId()
    {
        return commandId;
    }

    public int getMobileDeviceId()
    {
        return mobileDeviceId;
    }

    /**
     * The app this step installs or removes, or -1 for a configuration step.
     */
    public int getApplicationId()
    {
        return applicationId;
    }

    /**
     * The error code the device reported, or -1 when none was reported.
     */
    public int getMdmErrorCode()
    {
        return mdmErrorCode;
    }

    public String getMdmErrorDescription()
    {
        return mdmErrorDescription;
    }
}
