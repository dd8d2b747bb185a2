package com.pelreren.jss.client.communication;

import static com.pelreren.jss.client.communication.ClientITSupport.mobileDevice;
import static com.pelreren.jss.client.communication.ClientITSupport.post;
import static com.pelreren.jss.client.communication.ClientITSupport.request;
import static com.pelreren.jss.client.communication.ClientITSupport.storeKey;
import static com.pelreren.jss.client.communication.ClientITSupport.unique;
import static com.pelreren.jss.client.communication.ClientITSupport.value;
import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.Test;

import stubs.apns.PushServiceStandIn;

/**
 * A device's signed Self Service re-enrollment request queues the managed app configuration
 * command (profile -5) for it, pushes the device at once, and answers nothing.
 */
public class SelfServiceiOSReEnrollmentIT
{
    @Test
    public void queuesManagedAppConfigurationAndPushes() throws Exception
    {
        String udid = unique("udid");
        int device = mobileDevice(udid, "");
        // Two UUIDs with the hyphens removed give 32 + 32 = 64 hex characters.
        String token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        PushServiceStandIn pushService = new PushServiceStandIn(port).start();
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("UPDATE mobile_devices SET apn_token=?, push_magic='magic' WHERE mobile_device_id=?");
            ps.setString(1, token);
            ps.setInt(2, device);
            ps.executeUpdate();
            db.createStatement().executeUpdate("DELETE FROM push_notification_settings");
            db.createStatement().executeUpdate("INSERT INTO push_notification_settings (apns_host, apns_port, mdm_topic) VALUES ('localhost', " + port + ", 'com.apple.mgmt.test')");
        }

        ClientITSupport.Answer answer = post(request("iPhone", device, "selfserviceiosreenrollmentrequest", ""), storeKey(udid), udid, null, null);
        assertEquals(200, answer.status);
        assertEquals("", answer.body);
        assertEquals("1", value("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND command='SettingsManagedAppConfiguration' AND profile_id=-5", device));
        for (int i = 0; i < 50 && pushService.getReceived().isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        pushService.stop();
        // get(0) throws when nothing was received, which fails the test.
        assertEquals(token, pushService.getReceived().get(0).token);
    }
}
