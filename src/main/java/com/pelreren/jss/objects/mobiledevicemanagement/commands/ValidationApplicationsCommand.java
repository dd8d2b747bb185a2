/*
 * Presets a MobileDeviceManagementCommand to the ValidateApplications command: the device type
 * goes to the base constructor first, then the command is set, and nothing else is defined.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device to validate its enterprise applications.
 */
public class ValidationApplicationsCommand extends MobileDeviceManagementCommand
{
    public ValidationApplicationsCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ValidateApplications);
    }
}
