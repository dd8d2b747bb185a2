/*
 * Presets a MobileDeviceManagementCommand to StopMirroring: the device type goes to the base
 * constructor, the command is set next, and no fields or overrides are added.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device to stop AirPlay mirroring.
 */
public class StopMirroringCommand extends MobileDeviceManagementCommand
{
    public StopMirroringCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.StopMirroring);
    }
}
