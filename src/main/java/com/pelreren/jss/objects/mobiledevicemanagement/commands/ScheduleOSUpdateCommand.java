/*
 * A MobileDeviceManagementCommand fixed to ScheduleOSUpdate: the constructor gives the device type
 * to the base class, then sets the command, and sets no update details of its own.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device to install an OS update.
 */
public class ScheduleOSUpdateCommand extends MobileDeviceManagementCommand
{
    public ScheduleOSUpdateCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ScheduleOSUpdate);
    }
}
