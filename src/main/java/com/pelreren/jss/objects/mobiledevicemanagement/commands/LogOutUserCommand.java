/*
 * Presets a MobileDeviceManagementCommand to LogOutUser: the constructor sends the device type to
 * the base class, then sets the command, and adds nothing else.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Logs the current user out of a shared device.
 */
public class LogOutUserCommand extends MobileDeviceManagementCommand
{
    public LogOutUserCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.LogOutUser);
    }
}
