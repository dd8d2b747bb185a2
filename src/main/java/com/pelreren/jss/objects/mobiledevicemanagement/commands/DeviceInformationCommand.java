/*
 * A MobileDeviceManagementCommand fixed to DeviceInformation: the constructor passes the device
 * type up to the base constructor, then sets the command, and there are no fields or overrides of
 * its own.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its inventory information.
 */
public class DeviceInformationCommand extends MobileDeviceManagementCommand
{
    public DeviceInformationCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.DeviceInformation);
    }
}
