/*
 * Seeds over JDBC a manager, an HCL settings row tied to it with a stored BIND_ERROR status, and a
 * UI notification assigned to that settings row. It then drives hclSettings.html through one
 * Browser session. stored reads the version, port, commands and notification count, so each post
 * is checked against the database. The settings insert needs the manager's generated ID, and the
 * assignment needs both the notification ID and the settings ID, so the inserts run in this order.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: hclSettings.html shows the listener's bind error, refuses a bad port, and saves
 * the port, ADT messages and inventory field with a higher version, clearing the stored status and
 * its UI notification.
 */
public class HclSettingsIT
{
    @Test
    public void refusesABadPortAndSavesSettings() throws Exception
    {
        long n = System.nanoTime();
        int hclId;
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO jsams (name, hostname, uuid) VALUES (?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, "HCL host " + n);
            ps.setString(2, "hcl-" + n);
            ps.setString(3, "hcl-" + n);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            // The row starts at version 1, port 2575 and commands A02, with one assigned
            // notification, which stored reports as "1/2575/A02/1" while no save has taken effect.
            ps = db.prepareStatement("INSERT INTO hcl_settings (jsam_id, enabled, name, version, port, single_ips, range_ips, hcl_commands, device_inventory_field, hcl_field_type, hcl_status) "
                    + "VALUES (?, 1, 'Listener', 1, 2575, '', '', 'A02', -1, 0, '{\"statusCode\":\"BIND_ERROR\",\"statusMessage\":\"in use\"}')", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setInt(1, keys.getInt(1));
            ps.executeUpdate();
            keys = ps.getGeneratedKeys();
            keys.next();
            hclId = keys.getInt(1);
            ps = db.prepareStatement("INSERT INTO ui_notifications (type, user_id, data, site_id, issued_date_epoch, expiration_date_epoch, severity, deletable) "
                    + "VALUES ('com.pelreren.objects.jsam.healthcarelistener.HCL_ERROR', -1, 'bind error', -1, 0, -1, -1, 0)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.executeUpdate();
            keys = ps.getGeneratedKeys();
            keys.next();
            // Links the notification to the settings row through object_type_id 401 and the
            // settings ID; stored counts exactly such rows.
            db.createStatement().executeUpdate("INSERT INTO ui_notification_assignments (notification_id, object_type_id, object_id) VALUES (" + keys.getInt(1) + ", 401, " + hclId + ")");
        }
        String user = "pages-j8-" + n;
        ITSupport.createAccount(user, "secret", "Read Infrastructure Managers", "Update Infrastructure Managers");
        Browser browser = new Browser(user, "secret");

        Browser.Page page = browser.get("/hclSettings.html?id=" + hclId + "&o=r");
        assertTrue(page.body.contains("HCL host " + n));
        assertTrue(page.body.contains("Invalid port number."));

        // Port 65535 is refused: the page redisplays the stored port 2575 with an error span, and
        // the stored values stay as they were.
        Browser.Page refused = browser.post("/hclSettings.html", "id", "" + hclId, "action", "Save", "FIELD_HCL_ENABLED", "true", "FIELD_HCL_NAME", "Listener",
                "FIELD_HCL_PORT", "65535", "FIELD_HCL_ADT_A02", "true", "FIELD_HCL_DEVICE_INVENTORY_FIELD", "-1");
        assertEquals(200, refused.status);
        // The port field is marked (by the range check, or by the listener's port notification).
        assertTrue(refused.body.contains("name=\"FIELD_HCL_PORT\" value=\"2575\"> <span class=\"error\">"));
        assertEquals("1/2575/A02/1", stored(hclId));

        // A valid save answers 302, raises the version from 1 to 2, stores port 2600 with both ADT
        // commands joined as "A02,A03", and removes the notification assignment, giving
        // "2/2600/A02,A03/0".
        assertEquals(302, browser.post("/hclSettings.html", "id", "" + hclId, "action", "Save", "FIELD_HCL_ENABLED", "true", "FIELD_HCL_NAME", "Listener",
                "FIELD_HCL_PORT", "2600", "FIELD_HCL_ADT_A02", "true", "FIELD_HCL_ADT_A03", "true", "FIELD_HCL_DEVICE_INVENTORY_FIELD", "-1").status);
        assertEquals("2/2600/A02,A03/0", stored(hclId));
        // With the status and notification cleared, the read page no longer shows the port
        // message.
        assertFalse(browser.get("/hclSettings.html?id=" + hclId + "&o=r").body.contains("Invalid port number."));
    }

    /** version/port/commands/number of HCL UI notifications, with the status column empty. */
    private static String stored(int hclId) throws Exception
    {
        // Also asserts that the device inventory field is still -1 after each save; the count
        // subquery is matched to the outer row's hcl_id.
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT version, port, hcl_commands, device_inventory_field, hcl_status, "
                    + "(SELECT COUNT(*) FROM ui_notification_assignments WHERE object_type_id = 401 AND object_id = hcl_id) FROM hcl_settings WHERE hcl_id = " + hclId);
            rs.next();
            assertEquals(-1, rs.getInt(4));
            return rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getString(3) + "/" + rs.getInt(6);
        }
    }
}
