/*
 * A MobileDeviceManagementCommand fixed to ProvisioningProfileList: the constructor passes the
 * device type up first and then sets the command, and the class adds no fields or overrides.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its installed provisioning profiles.
 */
public class ProvisioningProfileListCommand extends MobileDeviceManagementCommand
{
    public ProvisioningProfileListCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ProvisioningProfileList);
    }
}
