/*
 * Exercises MobileIOSDeviceHelper inside a started web app context. The test creates a managed
 * device, finds it three ways, and opens an inventory report to change its OS version and store an
 * extension attribute value. It then deletes the device. The report steps run in order:
 * createReport, update, updateExtensionAttributes, closeReport. The value helper then reads the
 * stored attribute value by report id and attribute id.
 */
package com.pelreren.jss.objects.mobiledevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A mobile device is created, found by serial number, UDID and Wi-Fi MAC address, updated
 * from an inventory report with an extension attribute value, and deleted.
 */
public class MobileDeviceStorageTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        // Started once for the class, before any helper is used.
        WebappContext.start();
    }

    @Test
    public void createsFindsUpdatesAndDeletesADevice() throws Exception
    {
        String serial = "J65" + System.nanoTime();
        // Builds a lowercase MAC such as a4:3f:00:c8:01:02. The last two octets are fixed at 01
        // and 02, and the other three are random from 0 to 254.
        String mac = String.format("a4:%02x:%02x:%02x:%02x:%02x", (int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255), 1, 2);
        MobileIOSDeviceHelper helper = MobileIOSDeviceHelper.getInstance();
        MobileIOSDevice device = helper.createNewObject();
        device.setName("j65 " + serial);
        device.setSerialNumber(serial);
        device.setUdid("UDID-" + serial);
        device.setWifiMacAddress(mac);
        device.setModelIdentifier("iPad6,11");
        device.setManaged(true);
        assertTrue(helper.create(device, null));
        int id = device.getID();

        assertEquals(id, helper.getMobileDeviceBySerialNumber(serial).getID());
        assertEquals(id, helper.getMobileDeviceByUDID("UDID-" + serial).getID());
        // The lookup is given the uppercase form of the lowercase MAC that was stored, and must
        // still find the device.
        assertEquals(id, helper.getMobileDeviceByMACAddress(mac.toUpperCase()).getID());

        MobileDeviceExtensionAttribute attribute = new MobileDeviceExtensionAttribute();
        attribute.setName("j65 asset " + serial);
        assertTrue(new MobileDeviceExtensionAttributeHelper().create(attribute, null));
        // The value is set after the attribute is created and reaches the device through
        // setExtensionAttributes below.
        attribute.setValueOnClient("shelf 4");

        MobileIOSDevice reported = helper.getDevice(id);
        // createReport comes first so that reported carries the report id that
        // updateExtensionAttributes and the value lookup both use.
        MobileDeviceHelper.createReport(reported);
        reported.setOperatingSystemVersion("12.1");
        reported.setExtensionAttributes(Collections.singletonList(attribute));
        assertTrue(helper.update(reported, (Account) null));
        MobileDeviceHelper.updateExtensionAttributes(reported);
        MobileDeviceHelper.closeReport(reported);
        assertEquals("12.1", helper.getDevice(id).getOperatingSystemVersion());
        assertEquals("shelf 4", value(reported.getReportID(), attribute.getID()));

        assertTrue(helper.delete(helper.getDevice(id), null));
        // After the delete, the serial lookup must return null rather than a device.
        assertNull(helper.getMobileDeviceBySerialNumber(serial));
    }

    private static String value(int reportID, int attributeID) throws Exception
    {
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT value_on_client FROM mobile_device_extension_attribute_values WHERE report_id=? AND mobile_device_extension_attribute_id=?");
        ps.setInt(1, reportID);
        ps.setInt(2, attributeID);
        ResultSet rs = DataSource.executeQuery(ps);
        // null when no value row exists for that report and attribute.
        String value = rs.next() ? rs.getString(1) : null;
        DataSource.closeResultSet(ps, rs);
        return value;
    }
}
