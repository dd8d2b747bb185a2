/*
 * A MobileDeviceManagementCommand fixed to ManagedApplicationList: the device type is passed to
 * the base constructor before the command is set, and the class has no state or overrides.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for the state of its managed applications.
 */
public class ManagedApplicationListCommand extends MobileDeviceManagementCommand
{
    public ManagedApplicationListCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ManagedApplicationList);
    }
}
