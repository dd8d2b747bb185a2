/*
 * Fixes a MobileDeviceManagementCommand to OSUpdateStatus: the constructor hands the device type
 * to the base class, then sets the command, with no fields or behaviour added.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for the status of its OS updates.
 */
public class OSUpdateStatusCommand extends MobileDeviceManagementCommand
{
    public OSUpdateStatusCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.OSUpdateStatus);
    }
}
