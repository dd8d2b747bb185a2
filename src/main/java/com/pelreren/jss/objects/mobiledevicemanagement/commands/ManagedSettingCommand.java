package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * One of the Settings commands; the constant passed in names the setting.
 */
public class ManagedSettingCommand extends MobileDeviceManagementCommand
{
    /**
     * The caller chooses the command type; nothing here limits it to settings commands.
     */
    public ManagedSettingCommand(MDMCapableType mdmType, MDMCommand command)
    {
        super(mdmType);
        setCommand(command);
    }
}
