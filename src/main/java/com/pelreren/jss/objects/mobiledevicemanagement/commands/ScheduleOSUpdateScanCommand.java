/*
 * Presets a MobileDeviceManagementCommand to ScheduleOSUpdateScan: the device type goes to the
 * base constructor before the command is set, and there are no fields or overrides.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device to scan for OS updates.
 */
public class ScheduleOSUpdateScanCommand extends MobileDeviceManagementCommand
{
    public ScheduleOSUpdateScanCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ScheduleOSUpdateScan);
    }
}
