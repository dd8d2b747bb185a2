/*
 * Integration test for check-in pushes. Setup brings the schema up, starts a PushServiceStandIn on
 * port 0, rewrites push_notification_settings to point at its reported port with no delay between
 * batches, and loads the iOS device helper. The test inserts a DeviceLock command for one device,
 * sends its check-in notification and polls the command table for a sent time. It then repeats
 * with a second device whose token the service refuses and checks that the row records the error
 * with no sent time.
 */
package com.pelreren.jss.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.apns.PushServiceStandIn;

/**
 * Check-in pushes go through the push queue to the push service stand-in; each command row
 * gets the sent time, or the error when the service refused the push.
 */
public class PushQueueTest
{
    private static final Logger LOG = Logger.getLogger(PushQueueTest.class);
    /**
     * Device ids fall in 500000 to 899999, and the second device uses DEVICE + 1.
     */
    private static final int DEVICE = 500000 + new Random().nextInt(400000);
    private static PushServiceStandIn pushService;

    @BeforeClass
    public static void pushService() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        // Started with port 0; the port it reports is what the settings row below carries.
        pushService = new PushServiceStandIn(0).start();
        // Clears the settings first so the row inserted next is the only one.
        DataSource.runQuery("DELETE FROM push_notification_settings", LOG);
        DataSource.runQuery("INSERT INTO push_notification_settings (delay_between_push_batches, apns_host, apns_port, mdm_topic) VALUES (0, 'localhost', ?, ?)",
                LOG, pushService.getPort(), "com.apple.mgmt.test");
        // the program's start loads the device helpers (MobileDeviceHelper @DependsOn them)
        MobileIOSDeviceHelper.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        pushService.stop();
    }

    /**
     * A refused push is retried in every later batch, so it is sent last.
     */
    @Test
    public void aSentPushStampsTheCommandARefusedOneMarksItFailed() throws Exception
    {
        MobileDeviceShell sent = device(DEVICE, "a1");
        assertTrue(CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.DeviceLock, DEVICE), null));
        // The returned collection is expected to be empty for a device with both a token and push
        // magic.
        assertTrue(PushNotificationUtility.sendCheckInNotifications(Collections.singletonList(sent)).isEmpty());
        // The push completes after the call returns, so waitFor polls until the command row shows
        // a sent time and an empty result status.
        assertTrue(waitFor("push_sent_epoch>0 AND apns_result_status=''", DEVICE));
        assertEquals(sent.getPushToken(), pushService.getReceived().get(0).token);
        // The payload carries the device's push magic under the key mdm.
        assertEquals("{\"mdm\":\"magic-a1\"}", pushService.getReceived().get(0).payload);

        MobileDeviceShell refused = device(DEVICE + 1, "b2");
        // The token is registered as refused before its push is sent.
        pushService.refuseToken(refused.getPushToken());
        assertTrue(CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.DeviceLock, DEVICE + 1), null));
        PushNotificationUtility.sendCheckInNotifications(Collections.singletonList(refused));
        assertTrue(waitFor("apns_result_status='Error' AND error_code=2 AND error_domain='com.pelreren.apnsnetworkconnectionerror' AND push_sent_epoch=0", DEVICE + 1));
        // Only the first push ever reached the service's received list.
        assertEquals(1, pushService.getReceived().size());
    }

    private static MobileDeviceShell device(int id, String tokenByte)
    {
        MobileDeviceShell device = new MobileDeviceShell();
        device.setID(id);
        // The two-character string repeated 32 times gives a 64-character token.
        device.setApnToken(String.join("", Collections.nCopies(32, tokenByte)));
        device.setPushMagic("magic-" + tokenByte);
        return device;
    }

    private static boolean waitFor(String condition, int device) throws Exception
    {
        for (int i = 0; i < 40; i++)
        {
            // The condition is appended to the SQL text, and only the device id is bound. Each
            // round closes its statement and result set and needs exactly one matching row; 40
            // rounds of 250 ms give about 10 s.
            PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND " + condition);
            ps.setInt(1, device);
            ResultSet rs = DataSource.executeQuery(ps);
            boolean found = rs.next() && rs.getInt(1) == 1;
            DataSource.closeResultSet(ps, rs);
            if (found)
            {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }
}
