/*
 * Runs as the built-in admin account against two devices that MobileDeviceRows stores with a
 * shared, run-unique name prefix. The test searches, narrows with a minus term and searches for
 * nothing. It then shows the first device and saves its location through an AJAX post, checking
 * the database as well as the reply. Finally it queues commands on the second device and counts
 * them with MobileDeviceRows.commands.
 */
package com.pelreren.jss.objects.mobiledevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.SetUpServerData;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: mobileDevices.html finds stored devices by a simple search, shows a device,
 * saves its location, and queues the DeviceLock, UpdateInventory and ClearPasscode commands of its
 * buttons; a command it refuses answers 400 with the reason.
 */
public class MobileDevicesIT
{
    @Test
    public void searchesShowsEditsLocationAndQueuesCommands() throws Exception
    {
        String prefix = "j14pad" + System.nanoTime();
        // Each store call takes its own nanoTime, so the two serials differ.
        int first = MobileDeviceRows.store(prefix + "-a", "S" + System.nanoTime(), "iPad");
        int second = MobileDeviceRows.store(prefix + "-b", "S" + System.nanoTime(), "iPad");
        Browser browser = new Browser(SetUpServerData.ADMIN, SetUpServerData.ADMIN_PASSWORD);

        Browser.Page found = browser.get("/mobileDevices.html?queryType=Mobile+Devices&query=" + prefix);
        assertEquals(200, found.status);
        assertTrue(found.body, found.body.contains(prefix + "-a") && found.body.contains(prefix + "-b"));
        // A "-" term holds whatever other terms come before it.
        Browser.Page narrowed = browser.get("/mobileDevices.html?queryType=Mobile+Devices&query=" + prefix + ",nothing" + prefix + ",-" + prefix + "-a*");
        assertTrue(narrowed.body, narrowed.body.contains("1 Mobile Device matching") && narrowed.body.contains(prefix + "-b"));
        // No match shows the search page again (the landing view), not an empty list.
        Browser.Page none = browser.get("/mobileDevices.html?queryType=Mobile+Devices&query=nothing" + prefix);
        assertEquals(200, none.status);
        assertTrue(none.body.contains("No mobile devices match"));

        assertTrue(browser.get("/mobileDevices.html?id=" + first + "&o=r").body.contains(prefix + "-a"));
        // FIELD_CONFIRM_SUBMIT is sent as true. The reply is the XML that the next assertion
        // inspects.
        Browser.Page location = browser.post("/mobileDevices.html", "id", "" + first, "ajaxAction", "AJAX_ACTION_UPDATE_LOCATION",
                "FIELD_USERNAME", prefix, "FIELD_REAL_NAME", "Jo Tester", "FIELD_EMAIL_ADDRESS", "jo@example.org", "FIELD_PHONE", "", "FIELD_POSITION", "", "FIELD_ROOM", "12", "FIELD_CONFIRM_SUBMIT", "true");
        assertEquals(200, location.status);
        assertTrue(location.body, location.body.startsWith("<?xml") && location.body.contains("Jo Tester"));
        // Reads the denormalized row directly so that the test proves the location was stored, not
        // only echoed.
        assertEquals("Jo Tester", value("SELECT realname FROM mobile_devices_denormalized WHERE mobile_device_id=?", first));

        for (String command : new String[] {"DeviceLock", "UpdateInventory"})
        {
            assertEquals(200, browser.post("/mobileDevices.html", "id", "" + second, "ajaxAction", "AJAX_ACTION_SEND_MDM_COMMAND", "command", command).status);
        }
        // Exactly one row each, so the two posts in the loop queued one command apiece.
        assertEquals(1, MobileDeviceRows.commands(second, "DeviceLock"));
        assertEquals(1, MobileDeviceRows.commands(second, "UpdateInventory"));
        // ClearPasscode is queued without a passcode; a refused command answers 400 with its message.
        assertEquals(200, browser.post("/mobileDevices.html", "id", "" + second, "ajaxAction", "AJAX_ACTION_SEND_MDM_COMMAND", "command", "ClearPasscode").status);
        assertEquals(1, MobileDeviceRows.commands(second, "ClearPasscode"));
        // DeleteUser is posted without any user field and must be refused.
        Browser.Page refused = browser.post("/mobileDevices.html", "id", "" + second, "ajaxAction", "AJAX_ACTION_SEND_MDM_COMMAND", "command", "DeleteUser");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains("Managed Apple ID may not be blank"));
    }

    /**
     * Returns column 1 of the first row as a string, or null when the query finds nothing.
     */
    private static String value(String sql, int id) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
