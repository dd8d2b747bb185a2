/*
 * For each app, finds the mobile devices recorded as having acknowledged its installation, turns
 * their IDs into device shells, and queues one InstallApplication command for all of them with the
 * app's ID as the profile ID. The same device list then gets check-in notifications. Apps whose
 * devices cannot be resolved are skipped.
 */
package com.pelreren.jss.appmaintenance.updater.app.ios;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdater;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues each app's installation again on the mobile devices it is installed on and asks them to
 * check in.
 */
public class IOSAppUpdater extends AppUpdater<IOSAppProxy>
{
    @Override
    public void sendUpdates(List<IOSAppProxy> apps)
    {
        for (IOSAppProxy proxy : apps)
        {
            List<MobileDeviceShell> devices = new ArrayList<MobileDeviceShell>();
            // The device_id column is read only from acknowledged InstallApplication commands for
            // this app, and the query is DISTINCT, so each device appears once per app.
            for (Integer id : getDevicesWithAppInstalled("device_id", proxy.getApp().getID()))
            {
                MobileDeviceShell device = MobileDeviceHelper.getDefaultInstance().getDeviceShell(id);
                // An ID with no readable device shell is dropped.
                if (device != null)
                {
                    devices.add(device);
                }
            }
            // No command is queued and no notification is sent when no device resolved.
            if (devices.isEmpty())
            {
                continue;
            }
            MobileDeviceManagementCommand command = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            command.setCommand(MDMCommand.InstallApplication);
            // This is the same value getDevicesWithAppInstalled compares with profile_id.
            command.setProfileID(proxy.getApp().getID());
            MDMHelper.addToQueue(command, devices, 0);
            // Notifications go only to the devices the command was just queued for.
            PushNotificationUtility.sendCheckInNotifications(devices);
        }
    }
}
