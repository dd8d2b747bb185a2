package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.Tuple;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The step of a BYO profile command that was sent to the device: the first of the command's
 * subcommands (in the order they were created) that the device has not answered or failed yet.
 */
public class BYOProfileResponse
{
    private static final Logger jamfLog = Logger.getLogger(BYOProfileResponse.class);

    private final AppleMDMCapable device;
    private MDMCommand step;
    /**
     * Stays -1 when no row is read.
     */
    private int appId = -1;

    public BYOProfileResponse(MobileDeviceManagementCommand command, AppleMDMCapable device)
    {
        this.device = device;
        // With no command or device, step stays null: isInstall is false, getApp is null and no
        // refresh commands are queued.
        if (command == null || device == null)
        {
            return;
        }
        // An empty apns_result_status marks a subcommand the device has not answered. Ordering by
        // id picks the earliest one created.
        DataSource.runSelect("SELECT command, mobile_device_app_id FROM byo_profile_subcommands WHERE mobile_device_management_command_id=? AND mobile_device_id=? "
                + "AND apns_result_status=? ORDER BY byo_profile_subcommand_id LIMIT 1", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                if (rs != null && rs.next())
                {
                    step = MDMCommand.fromString(rs.getString("command"));
                    // getInt gives 0 for SQL NULL, so a configuration step has appId 0 and no app.
                    appId = rs.getInt("mobile_device_app_id");
                }
                return null;
            }
        }, command.getId(), device.getID(), "");
    }

    /**
     * Whether the step installs a configuration or an app.
     */
    public boolean isInstall()
    {
        return step == MDMCommand.InstallProfile || step == MDMCommand.InstallApplication;
    }

    /**
     * The app the step installs or removes, or null for a configuration step.
     */
    public MobileDeviceApp getApp()
    {
        return appId > 0 ? MobileDeviceAppHelper.getInstance().read(appId, null) : null;
    }

    /**
     * The commands that refresh what the step changed on the device: its app list or its profile
     * list.
     */
    public List<Tuple<MDMCommandRequest, AppleMDMCapable>> getAccompanyingCommandsDevices()
    {
        List<Tuple<MDMCommandRequest, AppleMDMCapable>> commands = new ArrayList<Tuple<MDMCommandRequest, AppleMDMCapable>>();
        if (step != null)
        {
            // Any app id above 0 refreshes the app list; every other step refreshes the profile
            // list.
            MDMCommand refresh = appId > 0 ? MDMCommand.ManagedApplicationList : MDMCommand.ProfileList;
            commands.add(new Tuple<MDMCommandRequest, AppleMDMCapable>(new MDMCommandRequest(refresh), device));
        }
        return commands;
    }
}
