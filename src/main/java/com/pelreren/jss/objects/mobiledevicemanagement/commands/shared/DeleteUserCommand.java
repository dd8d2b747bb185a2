package com.pelreren.jss.objects.mobiledevicemanagement.commands.shared;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

/** Represents a Delete a Managed User Account command.
 *
 */
public class DeleteUserCommand extends MobileDeviceManagementCommand {

    public DeleteUserCommand() {
        super();
        setCommand(MDMCommand.DeleteUser);
    }

    public DeleteUserCommand(MDMCapableType mdmType) {
        super(mdmType);
        setCommand(MDMCommand.DeleteUser);
    }

    /**
     * Constructs a new <code>DeleteUserCommand</code> for the given device.
     *
     * @param device :: The device which will receive this command.
     * @param userName :: The username to delete.
     * @param forceDeletion :: States whether to force deletion of the user.
     */
    public DeleteUserCommand(MobileDevice device, String userName, boolean forceDeletion) {
        // Delegating first sets the command type and the capable type from the device before
        // attributes are filled in; a null device fails here, before anything is added.
        this(device.getMDMCapableType());
        addDevice(device);
        // The user name and force flag go into the shared command attributes, so they are stored
        // only once even if more devices are added later.
        this.getCommandAttributes().setDeleteUserName(userName);
        this.getCommandAttributes().setDeleteUserForce(forceDeletion);
    }

    @Override
    public Privilege getPrivilege() {
        // Sending this command requires the shared-mode privilege.
        return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE;
    }
    
    @Override
    public boolean create(Account creator) {
        // Creation is handed to a new helper each call, and its result is returned unchanged.
        return new DeleteUserCommandHelper().create(this, creator);
    }

}
