package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Clears the passcode of the device; the passcode given is stored in the passcode column.
 */
public class ClearPasscodeCommand extends MobileDeviceManagementCommand
{
    public ClearPasscodeCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.ClearPasscode);
    }

    public ClearPasscodeCommand(MDMCapableType mdmType, String passcode)
    {
        this(mdmType);
        // The chained constructor sets the command type first; the passcode is then stored on top
        // of it.
        setPasscode(passcode);
    }
}
