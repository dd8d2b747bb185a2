/*
 * Models a remote lock command for either a mobile device or a computer, holding the passcode as a
 * field and keeping the lock message and phone number inside the shared command attributes. The
 * convenience constructors chain through the MDM-type constructor, so the command type and display
 * names are set before any setter runs. Persistence is delegated to LockCommandHelper, the
 * privilege is chosen by MDM type, and the command is always valid from the current moment.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class LockCommand extends AbstractCommand {
    /**
     * Starts as an empty string, so a command built without a passcode has a non-null value until
     * a setter or a database read replaces it.
     */
    private String passcode = "";

    public LockCommand() {
    }

    /**
     * Only Computer commands get computer-specific display names here; every other type keeps the
     * mobile-device names set in init.
     */
    public LockCommand(MDMCapableType mdmType) {
        super(MDMCommand.DeviceLock, mdmType);
        if (mdmType == MDMCapableType.Computer) {
            humanReadableName = "Computer Remote Lock Command";
            humanReadableNamePlural = "Computer Remote Lock Commands";
        }
    }

    /**
     * Rebuilds a stored command: after the shared columns are handled by the superclass
     * constructor, this restores the passcode and the serialized attributes that hold the lock
     * message and phone number.
     */
    public LockCommand(ResultSet rs) throws SQLException {
        super(rs);
        setPasscode(rs.getString("passcode"));
        setCommandAttributesFromDatabase(rs.getString("command_attributes"));
    }

    public LockCommand(MDMCapableType computer, String passcode, int id) {
        this(computer);
        setPasscode(passcode);
        setDeviceId(id);
    }

    public LockCommand(MDMCapableType computer, String passcode) {
        this(computer);
        setPasscode(passcode);
    }

    public LockCommand(MDMCapableType computer, String passcode, String lockMessage) {
        this(computer);
        setPasscode(passcode);
        setLockMessage(lockMessage);
    }

    public LockCommand(MDMCapableType computer, String passcode, String lockMessage, String phoneNumber) {
        this(computer);
        setPasscode(passcode);
        setLockMessage(lockMessage);
        setPhoneNumber(phoneNumber);
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Mobile Device Remote Lock Command";
        humanReadableNamePlural = "Mobile Device Remote Lock Commands";
    }

    /**
     * Each persistence call creates a fresh LockCommandHelper and passes along the acting account.
     */
    @Override
    public boolean create(Account user) {
        return new LockCommandHelper().create(this, user);
    }

    @Override
    public LockCommand read(Account user) {
        return new LockCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new LockCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new LockCommandHelper().delete(this, user);
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public int getObjectID() {
        return 149;
    }

    /**
     * Maps iPhone and Computer to their lock privileges; any other or unset MDM type yields null,
     * so callers must handle a missing privilege.
     */
    @Override
    public Privilege getPrivilege() {
        if (getMdmType() == MDMCapableType.iPhone) {
            return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK;
        } else if (getMdmType() == MDMCapableType.Computer) {
            return PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_LOCK;
        }
        return null;
    }

    /**
     * Always returns a new calendar for the current time, so a lock command is valid immediately
     * and never carries a delay.
     */
    @Override
    public GregorianCalendar getCommandValidAfter() {
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

    /**
     * The lock message and phone number are kept in the command attributes rather than in fields,
     * so they are saved and restored together with command_attributes.
     */
    public String getLockMessage() {
        return getCommandAttributes().getIosDeviceLockMessage();
    }

    public void setLockMessage(String lockMessage) {
        this.getCommandAttributes().setIosDeviceLockMessage(lockMessage);
    }

    public String getPhoneNumber() {
        return getCommandAttributes().getIosDeviceLockPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        this.getCommandAttributes().setIosDeviceLockPhoneNumber(phoneNumber);
    }
}
