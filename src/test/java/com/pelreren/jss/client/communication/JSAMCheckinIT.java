/*
 * Posts jsamcheckinrequest messages signed with a key stored under the jsam's uuid, each carrying
 * OS details and one healthcare-listener application with a settings version and status. The first
 * check-in must store the inventory and create the hcl_settings row. Between later posts the test
 * edits hcl_settings through JDBC to change the stored version and enabled flag, then checks
 * whether HCL_SETTINGS_UPDATE appears in the answer.
 */
package com.pelreren.jss.client.communication;

import static com.pelreren.jss.client.communication.ClientITSupport.insert;
import static com.pelreren.jss.client.communication.ClientITSupport.post;
import static com.pelreren.jss.client.communication.ClientITSupport.request;
import static com.pelreren.jss.client.communication.ClientITSupport.storeKey;
import static com.pelreren.jss.client.communication.ClientITSupport.unique;
import static com.pelreren.jss.client.communication.ClientITSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.security.KeyPair;
import java.sql.Connection;

import org.junit.Test;

/**
 * An infrastructure manager's check-in stores its inventory; the first healthcare listener
 * report creates its settings and stores its status; settings updates are sent only while the
 * reported settings version differs from the stored one.
 */
public class JSAMCheckinIT
{
    @Test
    public void checkinUpdatesInventoryAndSettings() throws Exception
    {
        String uuid = unique("jsam");
        int jsam = insert("INSERT INTO jsams (name, uuid) VALUES (?,?)", uuid, uuid);
        KeyPair key = storeKey(uuid);

        // The status is JSON text inside the status element; only its message is checked below,
        // with contains.
        ClientITSupport.Answer answer = post(checkin(uuid, 1, "{\"statusCode\":\"BIND_ERROR\",\"statusMessage\":\"Port in use\"}"), key, uuid, null, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("<checkinIntervalSeconds>300</checkinIntervalSeconds>"));
        // CONCAT_WS joins with spaces and skips NULL columns; the last_checkin_epoch>0 condition
        // makes value return null, failing the check, unless a check-in time was stored.
        assertEquals("Linux 4.15 10.1.2.3", value("SELECT CONCAT_WS(' ', operating_system, os_version, last_reported_ip) FROM jsams WHERE jsam_id=? AND last_checkin_epoch>0", jsam));
        // No hcl_settings row was inserted for this jsam, so this one was created by the check-in:
        // its name, port 8080 and the reported bundle version 2.0.1.
        assertEquals("Healthcare Listener 8080 2.0.1", value("SELECT CONCAT_WS(' ', name, port, bundle_version) FROM hcl_settings WHERE jsam_id=?", jsam));
        assertTrue(value("SELECT hcl_status FROM hcl_settings WHERE jsam_id=?", jsam).contains("Port in use"));

        try (Connection db = ITSupport.jdbc())
        {
            // The stored version becomes 3 while the next check-in reports 2, so an update is
            // expected.
            db.createStatement().executeUpdate("UPDATE hcl_settings SET enabled=1, version=3 WHERE jsam_id=" + jsam);
        }
        assertTrue(post(checkin(uuid, 2, ""), key, uuid, null, null).body.contains("<type>HCL_SETTINGS_UPDATE</type>"));
        // Reporting 3 now matches the stored version, so no update may be sent.
        assertFalse(post(checkin(uuid, 3, ""), key, uuid, null, null).body.contains("HCL_SETTINGS_UPDATE"));

        // Disabling is sent too, so the listener stops.
        try (Connection db = ITSupport.jdbc())
        {
            // Version 4 with the listener disabled; the check-in below still reports 3, so the
            // version difference makes the server send an update carrying enabled false.
            db.createStatement().executeUpdate("UPDATE hcl_settings SET enabled=0, version=4 WHERE jsam_id=" + jsam);
        }
        String disabled = post(checkin(uuid, 3, ""), key, uuid, null, null).body;
        assertTrue(disabled, disabled.contains("<type>HCL_SETTINGS_UPDATE</type>") && disabled.contains("<enabled>false</enabled>"));
    }

    private static String checkin(String uuid, int settingsVersion, String status)
    {
        // The status text is placed unescaped; the JSON used here contains no XML special
        // characters.
        return request("JSAM", uuid, "jsamcheckinrequest", "<jsamCheckin><operatingSystem>Linux</operatingSystem><osVersion>4.15</osVersion>"
            + "<lastReportedIp>10.1.2.3</lastReportedIp><installedApplications><application><symbolicName>healthcare-listener</symbolicName>"
            + "<settingsVersion>" + settingsVersion + "</settingsVersion><version>2.0.1</version><status>" + status + "</status>"
            + "</application></installedApplications></jsamCheckin>");
    }
}
