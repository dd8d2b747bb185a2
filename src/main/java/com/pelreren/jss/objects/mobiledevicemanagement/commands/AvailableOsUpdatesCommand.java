/*
 * Sets the command of a MobileDeviceManagementCommand to AvailableOSUpdates for the type the
 * caller passes. It sets no profile id, and the type decides which device column the queued row
 * uses.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device which OS updates it can install.
 */
public class AvailableOsUpdatesCommand extends MobileDeviceManagementCommand
{
    public AvailableOsUpdatesCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.AvailableOSUpdates);
    }
}
