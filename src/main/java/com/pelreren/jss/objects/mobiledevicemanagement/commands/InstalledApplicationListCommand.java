/*
 * A MobileDeviceManagementCommand fixed to InstalledApplicationList: the device type goes to the
 * base constructor, the command is set next, and the class keeps no fields and overrides nothing.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its installed applications.
 */
public class InstalledApplicationListCommand extends MobileDeviceManagementCommand
{
    public InstalledApplicationListCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.InstalledApplicationList);
    }
}
