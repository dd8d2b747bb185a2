/*
 * Presets a MobileDeviceManagementCommand to ProfileList: the device type goes to the base
 * constructor and the command is set after it, and nothing else is defined.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its installed configuration profiles.
 */
public class ProfileListCommand extends MobileDeviceManagementCommand
{
    public ProfileListCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ProfileList);
    }
}
