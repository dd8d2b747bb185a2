/*
 * Models an erase command as an AbstractCommand that delegates its storage: create, read, update
 * and delete each build a new EraseDeviceCommandHelper and pass it this command, or its id, with
 * the user. Its two extra values come from a database row: the passcode column, and the
 * clear-activation-lock flag read from the parsed command attributes. The privilege required
 * depends on the device type.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wipes a mobile device or computer. A computer erase carries a passcode; clearing the
 * activation lock is kept in the command attributes.
 */
public class EraseDeviceCommand extends AbstractCommand
{
    /**
     * Starts empty. The ResultSet constructor overwrites it with the passcode column, which may be
     * null.
     */
    private String passcode = "";
    private boolean clearActivationLock;

    public EraseDeviceCommand()
    {
    }

    public EraseDeviceCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.EraseDevice, mdmType);
    }

    public EraseDeviceCommand(ResultSet rs) throws SQLException
    {
        super(rs);
        passcode = rs.getString("passcode");
        // The flag is read from the command attributes after super(rs), not from a column of its
        // own.
        clearActivationLock = getCommandAttributes().isClearActivationLock();
    }

    @Override
    protected void init()
    {
        super.init();
        humanReadableName = "Erase Device Command";
        humanReadableNamePlural = "Erase Device Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return new EraseDeviceCommandHelper().create(this, user);
    }

    @Override
    public EraseDeviceCommand read(Account user)
    {
        return new EraseDeviceCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new EraseDeviceCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new EraseDeviceCommandHelper().delete(this, user);
    }

    /**
     * Wiping a mobile device needs the wipe privilege; other types have none.
     */
    @Override
    public Privilege getPrivilege()
    {
        return getMdmType() == MDMCapableType.iPhone ? PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE : null;
    }

    public String getPasscode()
    {
        return passcode;
    }

    public boolean isClearActivationLock()
    {
        return clearActivationLock;
    }
}
