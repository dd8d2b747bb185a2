/*
 * Presets a MobileDeviceManagementCommand to RemoveProfile: the constructor passes the device type
 * to the base class and sets the command, and the class does not set which profile to remove.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Removes a configuration profile from the device.
 */
public class RemoveProfileCommand extends MobileDeviceManagementCommand
{
    public RemoveProfileCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.RemoveProfile);
    }
}
