/*
 * Fixes a MobileDeviceManagementCommand to the SecurityInfo command: the constructor passes the
 * device type up, then sets the command, and the class adds nothing further.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its security information.
 */
public class SecurityInformationCommand extends MobileDeviceManagementCommand
{
    public SecurityInformationCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.SecurityInfo);
    }
}
