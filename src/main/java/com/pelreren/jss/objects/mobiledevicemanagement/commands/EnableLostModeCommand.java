/*
 * Presets a MobileDeviceManagementCommand to EnableLostMode: the given device type reaches the
 * base constructor first and the command is set after, with no further fields or overrides.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Puts the device into lost mode.
 */
public class EnableLostModeCommand extends MobileDeviceManagementCommand
{
    public EnableLostModeCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.EnableLostMode);
    }
}
