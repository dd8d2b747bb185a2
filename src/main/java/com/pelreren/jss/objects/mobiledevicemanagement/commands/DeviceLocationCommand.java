/*
 * Fixes a MobileDeviceManagementCommand to DeviceLocation: the device type goes to the base
 * constructor, the command is set after it, and nothing else is added or overridden.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks a device in lost mode for its location.
 */
public class DeviceLocationCommand extends MobileDeviceManagementCommand
{
    public DeviceLocationCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.DeviceLocation);
    }
}
