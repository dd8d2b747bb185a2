/*
 * For each Mac app, finds the computers recorded as having acknowledged its installation, turns
 * their IDs into computer shells, and queues one InstallApplication command for them with the
 * app's ID as the profile ID. Apps whose computers cannot be resolved are skipped.
 */
package com.pelreren.jss.appmaintenance.updater.app.mac;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdater;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues each Mac app's installation again on the computers it is installed on.
 */
public class MacAppUpdater extends AppUpdater<MacAppProxy>
{
    @Override
    public void sendUpdates(List<MacAppProxy> apps)
    {
        for (MacAppProxy proxy : apps)
        {
            List<ComputerShell> computers = new ArrayList<ComputerShell>();
            // Only acknowledged InstallApplication commands for this app count, and each
            // computer_id appears once.
            for (Integer id : getDevicesWithAppInstalled("computer_id", proxy.getApp().getID()))
            {
                ComputerShell computer = ComputerHelper.getComputerByID(id);
                // An ID with no readable computer is dropped instead of being queued.
                if (computer != null)
                {
                    computers.add(computer);
                }
            }
            // Nothing is queued for an app when no computer resolved.
            if (computers.isEmpty())
            {
                continue;
            }
            // The command is typed for computers, not for the iPhone type the mobile updater uses.
            MobileDeviceManagementCommand command = new MobileDeviceManagementCommand(MDMCapableType.Computer);
            command.setCommand(MDMCommand.InstallApplication);
            command.setProfileID(proxy.getApp().getID());
            // No check-in notification is sent here, unlike the mobile device updater.
            MDMHelper.addToQueue(command, computers, 0);
        }
    }
}
