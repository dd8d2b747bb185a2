package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A queued MDM command row of mobile_device_management_commands. The command classes without
 * columns of their own are subclasses that only fix the command.
 */
public class MobileDeviceManagementCommand extends AbstractCommand
{
    /**
     * Passcode column; only the commands that carry one set it.
     */
    private String passcode = "";
    /**
     * Empty until setCommandDisplay builds it.
     */
    private String commandDisplay = "";
    /**
     * Neither the ResultSet constructor nor MDMCommandHelper stores or loads this list.
     */
    private final List<MobileUserPushToken> mobileUsers = new ArrayList<MobileUserPushToken>();

    /**
     * A command for mobile devices (iPhone type) until another type is set.
     */
    public MobileDeviceManagementCommand()
    {
        super();
        setMdmType(MDMCapableType.iPhone);
    }

    public MobileDeviceManagementCommand(MDMCapableType mdmType)
    {
        // The command stays null until setCommand; setCommandDisplay then gives an empty display.
        super((MDMCommand) null, mdmType);
    }

    public MobileDeviceManagementCommand(ResultSet rs) throws SQLException
    {
        super(rs);
        boolean computerSide = getMdmType() == MDMCapableType.Computer || getMdmType() == MDMCapableType.User;
        // Reads the profile from the same column profileColumn writes for this type.
        setProfileID(rs.getInt(computerSide ? "computer_profile_id" : "profile_id"));
        // A null passcode column gives null here, not the empty default.
        passcode = rs.getString("passcode");
    }

    @Override
    protected void init()
    {
        super.init();
        humanReadableName = "MDM Command";
        humanReadableNamePlural = "MDM Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return new MDMCommandHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new MDMCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new MDMCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new MDMCommandHelper().delete(this, user);
    }

    /**
     * Addresses the command to this device.
     */
    public void addDevice(MobileDevice device)
    {
        setDeviceId(device.getID());
        // Type and id are set together, so the row lands in the column for the device's own type.
        setMdmType(device.getMDMCapableType());
    }

    public void setDeviceName(String deviceName)
    {
        // Stored in the command_attributes JSON, not in a column of its own.
        getCommandAttributes().setDeviceName(deviceName);
    }

    public String getPasscode()
    {
        return passcode;
    }

    public void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }

    public List<MobileUserPushToken> getMobileUsers()
    {
        // The live list; changes made through it change this command.
        return mobileUsers;
    }

    public String getCommandDisplay()
    {
        return commandDisplay;
    }

    /**
     * Builds the text shown for the command: its name, followed by the name of the profile, app or
     * book it carries when the matching map (which may be null) knows the id.
     */
    public void setCommandDisplay(Map<Integer, String> configProfileNames, Map<Integer, String> provisioningProfileNames,
                                  Map<Integer, String> appNames, Map<Integer, String> ebookNames)
    {
        if (getCommand() == null)
        {
            commandDisplay = "";
            return;
        }
        Map<Integer, String> names = null;
        switch (getCommand())
        {
            case InstallProfile:
            case RemoveProfile:
                names = configProfileNames;
                break;
            case InstallProvisioningProfile:
                names = provisioningProfileNames;
                break;
            case InstallApplication:
                names = appNames;
                break;
            case InstallMedia:
                names = ebookNames;
                break;
            default:
                break;
        }
        // Apps and books are looked up by the profile id. Example: InstallApplication with profile
        // id 12 and appNames {12=Maps} gives "InstallApplication (Maps)". An unknown id, or any
        // other command, gives just the name.
        String objectName = names == null ? null : names.get(getProfileID());
        commandDisplay = objectName == null ? getCommandName() : getCommandName() + " (" + objectName + ")";
    }
}
