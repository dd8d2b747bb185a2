/*
 * Runs the automated management monitor once against rows written directly over JDBC and checks
 * which wallpaper commands it queued. Two supervised devices are created through the device
 * helpers, and each is put in its own smart group linked to a wallpaper setting, one due a minute
 * ago and one due in an hour. After one synchronous run only the device of the due setting must
 * hold a command, formatted from its command, profile id and passcode columns. The due setting's
 * next send time must also have moved more than 23 hours past the test's start.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The monitor queues the wallpaper command of a smart group's setting that is due for the
 * group's devices and moves the setting to its next time; a setting not yet due queues nothing.
 */
public class AutomatedManagementMonitorTest
{
    @Test
    public void queuesTheWallpaperOfADueSettingOnly() throws Exception
    {
        // Starting the web context gives the Spring beans used below; a set initialization-failed
        // attribute would mean the server never came up, so the test stops there.
        assertNull(WebappContext.start().getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
        long now = System.currentTimeMillis();
        int dueDevice = supervisedDevice();
        int laterDevice = supervisedDevice();
        // One minute in the past, so this setting is due when the monitor runs.
        int dueSettings = group(dueDevice, 7, now - 60000L);
        // One hour ahead, so this setting is not yet due and must queue nothing.
        group(laterDevice, 8, now + 3600000L);

        // run() is called directly on this thread, so every command it queues is written before
        // the assertions read them.
        SpringBridge.beans().getAutomatedManagementMonitor().run();

        // Traced through commands(): the row holds command Wallpaper, profile id 7 from the
        // setting's icon id and passcode 3 from its location, giving "Wallpaper 7 3".
        assertEquals(Arrays.asList("Wallpaper 7 3"), commands(dueDevice));
        assertEquals(new ArrayList<String>(), commands(laterDevice));
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT command_next_send_epoch FROM wallpaper_auto_management_settings WHERE wallpaper_settings_id=" + dueSettings);
            rs.next();
            // 23 hours is 82,800,000 ms after now, which leaves an hour of slack below a full day
            // for the moved send time.
            assertTrue("the due setting moves on a day", rs.getLong(1) > now + 23 * 3600000L);
        }
    }

    /** A supervised iOS 12 device, which the wallpaper command needs. */
    private static int supervisedDevice()
    {
        String serial = "J51" + System.nanoTime();
        MobileIOSDeviceHelper helper = MobileIOSDeviceHelper.getInstance();
        MobileIOSDevice device = helper.createNewObject();
        device.setName("j51 " + serial);
        device.setSerialNumber(serial);
        device.setUdid("UDID-" + serial);
        device.setManaged(true);
        // The device gets its id from create, which the memberships and commands queries below
        // use.
        assertTrue(helper.create(device, null));
        // Supervision and the operating system version are set between createReport and
        // closeReport and written by the update inside that span.
        MobileDeviceHelper.createReport(device, false);
        device.setSupervised(true);
        device.setOperatingSystemVersion("12.1");
        assertTrue(helper.update(device, (Account) null));
        MobileDeviceHelper.closeReport(device);
        return device.getID();
    }

    /** A smart group holding the device, with a daily wallpaper setting for both screens; gives the setting's id. */
    private static int group(int device, int iconId, long nextSendEpoch) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            // Location 3 and the icon id come back in the queued command; schedule_commands,
            // command_frequency and command_send_time are fixed for every setting this test makes.
            PreparedStatement ps = db.prepareStatement("INSERT INTO wallpaper_auto_management_settings (location, icon_id, schedule_commands, command_frequency, command_send_time, command_next_send_epoch) "
                    + "VALUES (3, ?, 1, 1, 900, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setInt(1, iconId);
            ps.setLong(2, nextSendEpoch);
            int settings = key(ps);
            // The group points at the setting through wallpaper_settings_id, so the setting row
            // has to be inserted first to have its key.
            ps = db.prepareStatement("INSERT INTO mobile_device_groups (mobile_device_group_name, is_smart_group, wallpaper_settings_id) VALUES (?, 1, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, "j51 group " + System.nanoTime());
            ps.setInt(2, settings);
            int group = key(ps);
            // The membership row is written directly, so the group's members do not depend on any
            // criteria being evaluated.
            ps = db.prepareStatement("INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?, ?)");
            ps.setInt(1, group);
            ps.setInt(2, device);
            ps.executeUpdate();
            return settings;
        }
    }

    /**
     * Executes the insert and returns the first generated key; the statement must have been
     * prepared with RETURN_GENERATED_KEYS.
     */
    private static int key(PreparedStatement ps) throws Exception
    {
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        keys.next();
        return keys.getInt(1);
    }

    /**
     * Each row becomes "command profile_id passcode"; a device with no queued commands gives an
     * empty list, which the not-yet-due check compares against.
     */
    private static List<String> commands(int device) throws Exception
    {
        List<String> commands = new ArrayList<String>();
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT command, profile_id, passcode FROM mobile_device_management_commands WHERE device_id=?");
            ps.setInt(1, device);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                commands.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3));
            }
        }
        return commands;
    }
}
