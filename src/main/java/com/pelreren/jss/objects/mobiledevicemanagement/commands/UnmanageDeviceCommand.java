package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Removes the MDM profile, and with it management, from the device.
 */
public class UnmanageDeviceCommand extends MobileDeviceManagementCommand
{
    /**
     * Only the device type is chosen by the caller; the command is always UnmanageDevice.
     */
    public UnmanageDeviceCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.UnmanageDevice);
    }
}
