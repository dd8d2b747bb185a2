/*
 * Checks that saving or recalculating scope queues MDM commands. In the first test, two devices
 * share a run-unique model and join a smart group. A profile scoped to that group must queue an
 * install for each, and after one device's model changes and membership is recalculated, a removal
 * for that device only. The second test builds computer rows and a macOS profile directly in SQL
 * and runs OSXConfigurationProfileScopeCalculator. The private helpers create devices, run
 * statements, insert with auto ids and count the queued commands.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileScopeCalculator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A profile scoped to a smart group is queued for installation on its members; a device that
 * leaves the group has the installed profile queued for removal. The macOS calculator does the
 * same for computers in and out of a profile's scope.
 */
public class ScopeCalculatorsTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        // Started once for the class, before any helper or calculator is used.
        WebappContext.start();
        // The profile's scope is calculated as it is saved, not later on the pool.
        System.setProperty("com.pelreren.jss.object.deployable.deployableObjectDeferredScopeCalc", "false");
    }

    @Test
    public void queuesInstallsForGroupMembersAndARemovalWhenADeviceLeaves() throws Exception
    {
        // A model unique to this run means only these two devices meet the group's criterion.
        String model = "J52Model" + System.nanoTime();
        int leaving = device(model);
        int staying = device(model);
        SmartMobileDeviceGroup group = new SmartMobileDeviceGroup();
        group.setName("j52 " + model);
        // The group's single criterion is: Model is the model string above.
        ReconField rf = new ReconField();
        rf.setName("Model");
        rf.setSearchType("is");
        rf.setCriteria(model);
        rf.setAndOr("and");
        group.addCriteria(rf);
        assertTrue(new SmartMobileDeviceGroupHelper().create(group, null));

        IOSConfigurationProfile profile = new IOSConfigurationProfile();
        profile.setName("j52 " + model);
        profile.setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
        // The scope holds only the group, as a mobile device group target.
        profile.setScope(Collections.singletonList(new DeployableObject.ScopeTarget(DeployableObject.TARGET_MOBILE_DEVICE_GROUP, group.getID(), -1, group.getName(), false)));
        // With scope calculated on save, the install commands are already queued when create
        // returns.
        assertTrue(new IOSConfigurationProfileHelper().create(profile, null));
        assertEquals(1, count("device_id", leaving, "InstallProfile", "profile_id", profile.getID()));
        assertEquals(1, count("device_id", staying, "InstallProfile", "profile_id", profile.getID()));

        // The device reports the profile installed, then its model changes so that it leaves the group.
        run("UPDATE mobile_devices_denormalized SET model='other' WHERE mobile_device_id=?", leaving);
        // Ties the installed profile to the report that device() set as last_report_id.
        run("INSERT INTO mobile_device_installed_profiles (report_id, payload_uuid) SELECT last_report_id, ? FROM mobile_devices_denormalized WHERE mobile_device_id=?", profile.getPayloadUUID(), leaving);
        // Recalculation is called directly for the leaving device, whose model no longer matches.
        MobileDeviceGroup.recalculateDeviceMembership(MobileIOSDeviceHelper.getInstance().getDevice(leaving));
        assertEquals(Collections.singleton(staying), MobileDeviceGroupHelper.getMobileDeviceGroupByID(group.getID()).getObjectIDs());
        // The membership change also recalculates scope in the background, which may queue its own.
        assertTrue(count("device_id", leaving, "RemoveProfile", "profile_id", profile.getID()) >= 1);
        // The device that stays in the group must get no removal.
        assertEquals(0, count("device_id", staying, "RemoveProfile", "profile_id", profile.getID()));
    }

    @Test
    public void queuesComputerInstallsAndRemovalsOfAMacOSProfile() throws Exception
    {
        // Bare computer rows; the returned auto ids stand for the computers.
        int inScope = insert("INSERT INTO computers_denormalized (computer_name) VALUES ('j52 mac')");
        int outOfScope = insert("INSERT INTO computers_denormalized (computer_name) VALUES ('j52 old mac')");
        String uuid = UUID.randomUUID().toString();
        // A computer-level profile whose payload UUID is the random one generated above.
        int profileID = insert("INSERT INTO os_x_configuration_profiles (display_name, level, payload_uuid) VALUES ('j52 mac profile', 'computer', '" + uuid + "')");
        // The deployment targets only the inScope computer.
        run("INSERT INTO os_x_configuration_profile_deployment (os_x_configuration_profile_id, target_type, target_id) VALUES (?, 'computer', ?)", profileID, inScope);
        // outOfScope reports the profile installed without being targeted, so the calculator must
        // queue a removal and no install.
        run("INSERT INTO computer_installed_profiles (computer_id, payload_uuid) VALUES (?, ?)", outOfScope, uuid);

        new OSXConfigurationProfileScopeCalculator(OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(profileID)).calculateAndDeploy();
        assertEquals(1, count("computer_id", inScope, "InstallProfile", "computer_profile_id", profileID));
        assertEquals(1, count("computer_id", outOfScope, "RemoveProfile", "computer_profile_id", profileID));
        assertEquals(0, count("computer_id", outOfScope, "InstallProfile", "computer_profile_id", profileID));
    }

    private static int device(String model) throws Exception
    {
        MobileIOSDevice device = MobileIOSDeviceHelper.getInstance().createNewObject();
        String serial = "J52" + System.nanoTime();
        device.setName("j52 " + serial);
        device.setSerialNumber(serial);
        device.setUdid("UDID-" + serial);
        device.setModelIdentifier("iPad6,11");
        device.setManaged(true);
        assertTrue(MobileIOSDeviceHelper.getInstance().create(device, null));
        // An inventory report makes it a device that profiles are scoped to.
        run("INSERT INTO reports (mobile_device_id, date_entered_epoch) VALUES (?, 1)", device.getID());
        // The model is set for the group criterion, and last_report_id takes the newest report of
        // this device through MAX(report_id).
        run("UPDATE mobile_devices_denormalized SET model=?, is_managed=1, last_report_id=(SELECT MAX(report_id) FROM reports WHERE mobile_device_id=?) WHERE mobile_device_id=?",
                model, device.getID(), device.getID());
        return device.getID();
    }

    private static void run(String sql, Object... params)
    {
        // runQuery must return true; the SQL is the failure message.
        assertTrue(sql, DataSource.runQuery(sql, org.apache.log4j.Logger.getLogger(ScopeCalculatorsTest.class), params));
    }

    private static int insert(String sql) throws Exception
    {
        // Prepared for an auto id, which executeInsertAndReturnAutoID returns after the insert.
        PreparedStatement ps = DataSource.prepareStatementForAutoID(sql);
        int id = DataSource.executeInsertAndReturnAutoID(ps);
        DataSource.closeStatement(ps);
        return id;
    }

    private static int count(String column, int id, String command, String profileColumn, int profileID) throws Exception
    {
        // The column names are concatenated into the SQL and the values are bound. For example,
        // count("device_id", 5, "InstallProfile", "profile_id", 9) counts rows with device_id=5,
        // command InstallProfile and profile_id=9.
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM mobile_device_management_commands WHERE " + column + "=? AND command=? AND " + profileColumn + "=?");
        ps.setInt(1, id);
        ps.setString(2, command);
        ps.setInt(3, profileID);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        int n = rs.getInt(1);
        DataSource.closeResultSet(ps, rs);
        return n;
    }
}
