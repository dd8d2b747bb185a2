/*
 * A MobileDeviceManagementCommand fixed to DeviceName: the constructor gives the device type to
 * the base class, sets the command, then stores the given name through the inherited
 * setDeviceName, keeping no state of its own.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Renames the device; the name travels in the command attributes.
 */
public class DeviceNameCommand extends MobileDeviceManagementCommand
{
    public DeviceNameCommand(MDMCapableType mdmType, String deviceName)
    {
        super(mdmType);
        setCommand(MDMCommand.DeviceName);
        setDeviceName(deviceName);
    }
}
