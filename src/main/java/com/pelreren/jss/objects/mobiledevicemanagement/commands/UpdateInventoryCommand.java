/*
 * A MobileDeviceManagementCommand fixed to UpdateInventory: the constructor passes the device type
 * to the base class, then sets the command, and keeps no state of its own.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for a full inventory update.
 */
public class UpdateInventoryCommand extends MobileDeviceManagementCommand
{
    public UpdateInventoryCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.UpdateInventory);
    }
}
