/*
 * Fixes a MobileDeviceManagementCommand to RequestMirroring: the device type reaches the base
 * constructor, then the command is set, and the class adds no state or behaviour.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device to start AirPlay mirroring.
 */
public class RequestMirroringCommand extends MobileDeviceManagementCommand
{
    public RequestMirroringCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.RequestMirroring);
    }
}
