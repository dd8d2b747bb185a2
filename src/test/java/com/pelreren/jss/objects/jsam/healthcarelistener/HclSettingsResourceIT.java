/*
 * Seeds an extension attribute and an HCL settings row that points at it over JDBC. It then
 * exercises the REST resource with one admin account through ITSupport.http. Replies are matched
 * as literal XML fragments, so element order matters. After the PUT, a fresh JDBC connection reads
 * the row, so the stored columns are checked rather than the reply.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Over HTTP: healthcare listener settings are listed, read, and changed (port and device
 * inventory field, with its field type) through /JSSResource/healthcarelistener; POST is refused.
 */
public class HclSettingsResourceIT
{
    /**
     * Used both to create the account and on every request.
     */
    private static final String PASSWORD = "Secret-25";

    @Test
    public void settingsAreListedReadAndChanged() throws Exception
    {
        String admin = "j25admin" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Infrastructure Managers", "Read Infrastructure Managers", "Update Infrastructure Managers");
        String name = "J25 listener " + System.nanoTime();
        int id;
        try (Connection db = ITSupport.jdbc())
        {
            // The attribute's generated ID becomes device_inventory_field, and hcl_field_type
            // starts at 1.
            PreparedStatement attribute = db.prepareStatement("INSERT INTO mobile_device_extension_attributes (display_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            attribute.setString(1, name);
            attribute.executeUpdate();
            ResultSet keys = attribute.getGeneratedKeys();
            keys.next();
            // The row starts at version 1, port 8080 and commands A02, with single and range IP
            // lists filled in; the list and single reads expect these values.
            PreparedStatement hcl = db.prepareStatement("INSERT INTO hcl_settings (enabled, name, version, port, single_ips, range_ips, hcl_commands, device_inventory_field, hcl_field_type)"
                + " VALUES (1,?,1,8080,'10.0.0.1','10.0.0.5-10.0.0.9','A02',?,1)", Statement.RETURN_GENERATED_KEYS);
            hcl.setString(1, name);
            hcl.setInt(2, keys.getInt(1));
            hcl.executeUpdate();
            keys = hcl.getGeneratedKeys();
            keys.next();
            id = keys.getInt(1);
        }

        // The list wraps each listener in hcl_settings with id, enabled, name and port; the single
        // read uses healthcare_settings and also carries commands.
        String list = http("GET", "/JSSResource/healthcarelistener", null, null, admin, PASSWORD).body;
        assertTrue(list, list.contains("<hcl_settings><id>" + id + "</id><enabled>true</enabled><name>" + name + "</name><port>8080</port>"));
        String one = http("GET", "/JSSResource/healthcarelistener/id/" + id, null, null, admin, PASSWORD).body;
        assertTrue(one, one.contains("<healthcare_settings><id>" + id + "</id><enabled>true</enabled><name>" + name + "</name><port>8080</port><commands>A02</commands>"));

        // Room (-1) is a location column: the field type changes with the field.
        ITSupport.Reply changed = http("PUT", "/JSSResource/healthcarelistener/id/" + id, "application/xml",
            "<healthcare_settings><port>9191</port><device_inventory_field>-1</device_inventory_field></healthcare_settings>", admin, PASSWORD);
        assertEquals(changed.body, 200, changed.status);
        try (Connection db = ITSupport.jdbc())
        {
            // Expected after the PUT: port 9191, field -1 with field type 0 in place of 1, and the
            // version raised from 1 to 2.
            ResultSet row = db.createStatement().executeQuery("SELECT port, device_inventory_field, hcl_field_type, version FROM hcl_settings WHERE hcl_id=" + id);
            assertTrue(row.next());
            assertEquals(9191, row.getInt(1));
            assertEquals(-1, row.getInt(2));
            assertEquals(0, row.getInt(3));
            assertEquals(2, row.getInt(4));
        }

        // A non-numeric port is rejected with 409 and a message that names the port.
        ITSupport.Reply badPort = http("PUT", "/JSSResource/healthcarelistener/id/" + id, "application/xml", "<healthcare_settings><port>x</port></healthcare_settings>", admin, PASSWORD);
        assertEquals(409, badPort.status);
        assertTrue(badPort.body, badPort.body.contains("Entry for port did not appear to be a valid number"));

        // POST to the collection is refused with 400 and a "not supported" message.
        ITSupport.Reply post = http("POST", "/JSSResource/healthcarelistener", "application/xml", "<healthcare_settings><name>x</name></healthcare_settings>", admin, PASSWORD);
        assertEquals(400, post.status);
        assertTrue(post.body, post.body.contains("POST not supported"));
    }
}
