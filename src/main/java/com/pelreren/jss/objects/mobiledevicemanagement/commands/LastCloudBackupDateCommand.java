package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device when it was last backed up to the cloud.
 */
public class LastCloudBackupDateCommand extends MobileDeviceManagementCommand
{
    public LastCloudBackupDateCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        // Only the command type is set; the request carries no other parameters.
        setCommand(MDMCommand.LastCloudBackupDate);
    }
}
