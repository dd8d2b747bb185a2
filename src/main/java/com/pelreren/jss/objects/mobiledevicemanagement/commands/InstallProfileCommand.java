/*
 * Presets a MobileDeviceManagementCommand to InstallProfile: the constructor passes the device
 * type to the base class and then sets the command, and the class itself sets no profile or other
 * value.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Installs a configuration profile on the device.
 */
public class InstallProfileCommand extends MobileDeviceManagementCommand
{
    public InstallProfileCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.InstallProfile);
    }
}
