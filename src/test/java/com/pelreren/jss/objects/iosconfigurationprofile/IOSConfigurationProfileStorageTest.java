/*
 * Builds an IOSConfigurationProfile holding a NetworkUsageRules payload, stores it through
 * IOSConfigurationProfileHelper, and reloads it by ID. It picks the rules payload out of the
 * loaded payloads and compares its per-bundle map. It then creates a managed device whose latest
 * report lists the profile's payload UUID as installed, and deletes the profile. Raw queries then
 * check that the profile row is flagged deleted and that one RemoveProfile command targets that
 * device. deviceWithProfile and number talk to DataSource directly.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A profile with per-app network usage rules is stored, read back with its rules, and
 * soft-deleted, which queues its removal from a device that has it installed.
 */
public class IOSConfigurationProfileStorageTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void storesReadsAndSoftDeletesAProfileWithNetworkUsageRules() throws Exception
    {
        NetworkUsageRules rules = new NetworkUsageRules();
        // The first rule set gives one bundle (false, false) and the second gives two bundles
        // (true, false), which the asserts read as cellular data allowed and roaming not; the map
        // read back should hold all three bundle IDs.
        rules.setApplicationRules(Arrays.asList(new ApplicationRules(false, false, "com.example.mail"), new ApplicationRules(true, false, "com.example.maps", "com.example.news")));
        IOSConfigurationProfile profile = new IOSConfigurationProfile();
        profile.setName("j64 " + System.nanoTime());
        // An upper-case random UUID; the same string later goes into the installed-profiles row,
        // which is what links the device to this profile.
        profile.setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
        profile.getPayloads().addPayload(rules);
        IOSConfigurationProfileHelper helper = new IOSConfigurationProfileHelper();
        assertTrue(helper.create(profile, null));

        NetworkUsageRules read = null;
        // The last NetworkUsageRules payload found is kept; if none is loaded, read stays null and
        // the asserts below fail.
        for (Payload payload : IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(profile.getID()).getPayloads())
        {
            if (payload instanceof NetworkUsageRules)
            {
                read = (NetworkUsageRules) payload;
            }
        }
        // Comparing key sets checks that every bundle ID from both rule sets survived storage,
        // each with its own entry in the map.
        assertEquals(rules.getBundleIdRulesMap().keySet(), read.getBundleIdRulesMap().keySet());
        assertFalse(read.getBundleIdRulesMap().get("com.example.mail").isAllowCellularData());
        assertTrue(read.getBundleIdRulesMap().get("com.example.news").isAllowCellularData());
        assertFalse(read.getBundleIdRulesMap().get("com.example.news").isAllowRoamingCellularData());

        // The device is set up before delete, so that at delete time there is an installed copy to
        // queue a removal for.
        int deviceID = deviceWithProfile(profile.getPayloadUUID());
        assertTrue(helper.delete(profile, null));
        assertEquals(1, number("SELECT deleted FROM mobile_device_configuration_profiles WHERE mobile_device_configuration_profile_id=?", profile.getID()));
        // The profile ID is concatenated into the SQL and the device ID is bound, because number
        // takes only one parameter.
        assertEquals(1, number("SELECT COUNT(*) FROM mobile_device_management_commands WHERE command='RemoveProfile' AND profile_id=" + profile.getID() + " AND device_id=?", deviceID));
    }

    /**
     * Creates a managed device through the helper, then in SQL adds a report, points
     * last_report_id at the device's newest report, and records the payload UUID as installed
     * under that report; each statement reads what the one before it wrote, so the order is fixed.
     */
    private static int deviceWithProfile(String payloadUUID) throws Exception
    {
        MobileIOSDevice device = MobileIOSDeviceHelper.getInstance().createNewObject();
        String serial = "J64" + System.nanoTime();
        device.setSerialNumber(serial);
        device.setUdid("UDID-" + serial);
        device.setModelIdentifier("iPad6,11");
        device.setManaged(true);
        assertTrue(MobileIOSDeviceHelper.getInstance().create(device, null));
        Logger log = Logger.getLogger(IOSConfigurationProfileStorageTest.class);
        int id = device.getID();
        DataSource.runQuery("INSERT INTO reports (mobile_device_id, date_entered_epoch) VALUES (?, 1)", log, id);
        DataSource.runQuery("UPDATE mobile_devices_denormalized SET is_managed=1, last_report_id=(SELECT MAX(report_id) FROM reports WHERE mobile_device_id=?) WHERE mobile_device_id=?", log, id, id);
        DataSource.runQuery("INSERT INTO mobile_device_installed_profiles (report_id, payload_uuid) SELECT last_report_id, ? FROM mobile_devices_denormalized WHERE mobile_device_id=?", log, payloadUUID, id);
        return id;
    }

    /**
     * Runs a query with one int parameter and returns the first column of its first row, closing
     * the statement and result set through DataSource; the query is expected to return at least
     * one row.
     */
    private static int number(String sql, int param) throws Exception
    {
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery(sql);
        ps.setInt(1, param);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        int n = rs.getInt(1);
        DataSource.closeResultSet(ps, rs);
        return n;
    }
}
