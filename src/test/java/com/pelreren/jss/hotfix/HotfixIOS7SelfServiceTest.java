/*
 * Checks that HotfixIOS7SelfService.apply queues the profile reinstall only while self service has
 * install type 0, and only for the device on an 11A build. Three devices with consecutive ids from
 * a random base are inserted once for the class. The result checked is the count of matching
 * InstallProfile commands for each device.
 */
package com.pelreren.jss.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The iOS 7 hotfix queues the web clip reinstall (profile -2) for devices on an 11A build.
 */
public class HotfixIOS7SelfServiceTest
{
    private static final Logger LOG = Logger.getLogger(HotfixIOS7SelfServiceTest.class);
    /**
     * The random base lies between 500000 and 899999. The devices get BASE, BASE + 1 and BASE + 2,
     * in the order of builds.
     */
    private static final int BASE = 500000 + new Random().nextInt(400000);

    @BeforeClass
    public static void devices() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        String[] builds = {"11A465", "11B554a", "10B329"};
        for (int i = 0; i < builds.length; i++)
        {
            DataSource.runQuery("INSERT INTO mobile_devices_denormalized (mobile_device_id, os_build) VALUES (?,?)", LOG, BASE + i, builds[i]);
        }
    }

    @Test
    public void queuesTheWebClipOnlyFor11AWhenSelfServiceIsAWebClip() throws Exception
    {
        installType(1);
        assertTrue(HotfixIOS7SelfService.apply());
        assertEquals(0, reinstalls(BASE));

        installType(0);
        assertTrue(HotfixIOS7SelfService.apply());
        // The first apply, under type 1, queued nothing, so this one command comes from the apply
        // under type 0.
        assertEquals(1, reinstalls(BASE));
        assertEquals(0, reinstalls(BASE + 1));
        assertEquals(0, reinstalls(BASE + 2));
    }

    private static void installType(int type)
    {
        // Deletes every row first, so the table holds exactly one setting.
        DataSource.runQuery("DELETE FROM mobile_device_self_service", LOG);
        DataSource.runQuery("INSERT INTO mobile_device_self_service (self_service_install_type) VALUES (?)", LOG, type);
    }

    private static int reinstalls(int device) throws Exception
    {
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND command='InstallProfile' AND profile_id=-2");
        ps.setInt(1, device);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        int n = rs.getInt(1);
        DataSource.closeResultSet(ps, rs);
        return n;
    }
}
