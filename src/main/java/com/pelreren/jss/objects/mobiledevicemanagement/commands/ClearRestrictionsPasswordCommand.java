/*
 * Presets a MobileDeviceManagementCommand to ClearRestrictionsPassword: its one constructor hands
 * the device type to the base class first and then sets the command, adding no other state or
 * behaviour.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Clears the restrictions password on the device.
 */
public class ClearRestrictionsPasswordCommand extends MobileDeviceManagementCommand
{
    public ClearRestrictionsPasswordCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ClearRestrictionsPassword);
    }
}
