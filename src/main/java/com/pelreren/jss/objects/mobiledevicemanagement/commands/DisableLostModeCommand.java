/*
 * Fixes a MobileDeviceManagementCommand to DisableLostMode: the device type goes to the base
 * constructor, then the command is set, and the class adds no fields or overrides.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Takes the device out of lost mode.
 */
public class DisableLostModeCommand extends MobileDeviceManagementCommand
{
    public DisableLostModeCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.DisableLostMode);
    }
}
