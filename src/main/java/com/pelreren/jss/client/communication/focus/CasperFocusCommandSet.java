package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands of one Focus action: the primary command, and auxiliary commands such as a
 * delayed removal, each with the delay it is queued with.
 */
public class CasperFocusCommandSet
{
    /**
     * Null until setPrimaryCommand is called.
     */
    private MobileDeviceManagementCommandDelayWrapper primaryCommand;
    /**
     * This list is final and starts empty. getAuxCommands returns the list itself, so callers add
     * auxiliary commands to it directly.
     */
    private final List<MobileDeviceManagementCommandDelayWrapper> auxCommands = new ArrayList<MobileDeviceManagementCommandDelayWrapper>();

    public MobileDeviceManagementCommandDelayWrapper getPrimaryCommand()
    {
        return primaryCommand;
    }

    public void setPrimaryCommand(MobileDeviceManagementCommandDelayWrapper primaryCommand)
    {
        this.primaryCommand = primaryCommand;
    }

    public List<MobileDeviceManagementCommandDelayWrapper> getAuxCommands()
    {
        return auxCommands;
    }
}
