/*
 * Inserts one usage row linking a device to the invitation it used.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import org.apache.log4j.Logger;

/**
 * Records which devices enrolled with an invitation (mobile_device_invitation_usage).
 */
public class MobileDeviceInvitationUsage
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceInvitationUsage.class);

    public static void addUsageForDevice(MobileDevice device, MobileDeviceInvitation invitation)
    {
        // Both objects must already have their stored IDs; the date is the current time in
        // milliseconds.
        DataSource.runQuery("INSERT INTO mobile_device_invitation_usage (mobile_device_invitation_id, mobile_device_id, date_epoch) VALUES (?,?,?)", jamfLog,
                invitation.getID(), device.getID(), System.currentTimeMillis());
    }
}
