/*
 * Drives the education profile monitor against the database. It inserts a managed iPad, a user
 * assigned to it and a class holding that user, switches the education profile on, and then
 * watches mobile_device_management_commands for profile -8 commands. The push delay property is
 * set to 0 before the monitor starts. waitFor polls count until the expected number appears or
 * about 15 seconds pass, and every check shares count and COMMANDS.
 */
package com.pelreren.jss.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.edu.settings.EduFeatureSettings;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * An update of a device whose user is in a class queues the education profile install
 * (carrying the payload hash); once the device has that payload, another update queues nothing;
 * switching the profile off (disableAll) queues its removal from the device that has it.
 */
public class EducationPushServiceTest
{
    private static final Logger LOG = Logger.getLogger(EducationPushServiceTest.class);
    /**
     * Counts one command type for profile id -8 on one device; the device id and the command name
     * are bound as parameters.
     */
    private static final String COMMANDS = "SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id = ? AND profile_id = -8 AND command = ?";

    @Test
    public void deviceUpdateQueuesTheInstallAndDisableAllTheRemoval() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        MobileIOSDeviceHelper.getInstance();
        // A zero push delay is set before the monitor starts, so the waits below can stay short.
        System.setProperty(SettingsKeys.EDU_PROFILE_DEVICE_PUSH_DELAY_SECONDS.getKey(), "0");
        // A random id in 100000..899999 keeps this run's device apart from earlier runs.
        int device = 100000 + new Random().nextInt(800000);
        // The device id is also used as last_report_id, so the installed-profile row inserted
        // later with report_id equal to the device id belongs to this device's report.
        DataSource.runQuery("INSERT INTO mobile_devices (mobile_device_id, udid, display_name, is_managed) VALUES (?,?,?,1)", LOG, device, "udid-" + device, "J47 iPad");
        DataSource.runQuery("INSERT INTO mobile_devices_denormalized (mobile_device_id, last_report_id, model_identifier, os_version, is_managed) VALUES (?,?,'iPad7,5','10.3',1)",
                LOG, device, device);
        User student = new User();
        student.setUsername("j47-" + device);
        assertTrue(UserHelper.getInstance().create(student, null));
        MobileDeviceShell shell = new MobileDeviceShell();
        shell.setID(device);
        UserHelper.updateUserForObject(shell, student);
        Classroom classroom = new Classroom();
        classroom.setName("J47 class " + device);
        classroom.addUserIdToStudents(student.getID());
        assertTrue(classroom.save(null));
        EduFeatureSettings settings = EduFeatureSettingsHelper.getInstance().getSettings();
        settings.setEnableEducationProfile(true);
        assertTrue(EduFeatureSettingsHelper.getInstance().update(settings, null));

        EducationProfileMonitorImpl monitor = (EducationProfileMonitorImpl) EducationProfileMonitorImpl.getInstance();
        monitor.start();
        monitor.updateDevice(device);
        // The monitor acts on its own schedule, so the test polls for the command instead of
        // checking once.
        assertTrue(waitFor(1, device, "InstallProfile"));
        // The queued install's attributes must carry eduHash, the payload hash that later updates
        // compare against.
        assertEquals(1, count("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id = ? AND command_attributes LIKE '%eduHash%'", device));

        // The device installed that payload: the same classes give the same hash, so nothing is queued.
        DataSource.runQuery("UPDATE mobile_device_management_commands SET apns_result_status = 'Acknowledged' WHERE device_id = ?", LOG, device);
        // With every command acknowledged, the device counts as having the payload, and the
        // unchanged classes give the same hash.
        monitor.updateDevice(device);
        // A fixed wait gives the monitor time to act; a count still at 1 afterwards shows that no
        // second install was queued.
        Thread.sleep(1500);
        assertEquals(1, count(COMMANDS, device, "InstallProfile"));

        // This installed-profile row, carrying the education payload identifier, marks the device
        // as holding the profile that disabling must remove.
        DataSource.runQuery("INSERT INTO mobile_device_installed_profiles (report_id, payload_identifier, display_name) VALUES (?, 'com.pelreren.education.Profile', 'Education')", LOG, device);
        settings.setEnableEducationProfile(false);
        assertTrue(EduFeatureSettingsHelper.getInstance().update(settings, null));
        assertTrue(waitFor(1, device, "RemoveProfile"));
    }

    private static boolean waitFor(long expected, int device, String command) throws Exception
    {
        // Up to 60 tries 250 ms apart, about 15 seconds, before giving up with false.
        for (int i = 0; i < 60; i++)
        {
            if (count(COMMANDS, device, command) == expected)
            {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    private static long count(String sql, Object... params)
    {
        return DataSource.runSelect(sql, LOG, new RsFunction<Long>()
        {
            @Override
            public Long apply(ResultSet rs) throws SQLException
            {
                // Returns -1 when the query gives no row, which never equals an expected count.
                return rs.next() ? rs.getLong(1) : -1L;
            }
        }, params);
    }
}
