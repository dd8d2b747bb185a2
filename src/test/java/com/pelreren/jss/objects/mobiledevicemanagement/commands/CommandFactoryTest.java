/*
 * Drives CommandFactory against the database: commands are created for device ids, queued singly
 * or as a list, and then counted or read straight from the mobile_device_management_commands
 * table. The schema is brought up to date once before any test, and each test uses its own offset
 * from a random base id, so the tests do not see each other's rows.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MDM command queue, through CommandFactory as the pages and actions use it.
 */
public class CommandFactoryTest
{
    /**
     * A random base between 500000 and 899999 makes clashes with rows left by earlier runs against
     * a shared database unlikely; the tests use DEVICE to DEVICE + 3.
     */
    private static final int DEVICE = 500000 + new Random().nextInt(400000);

    @BeforeClass
    public static void schema() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        // The tests query the command table directly, so a schema that cannot be brought up to
        // date fails them all here.
        assertTrue(schema.applySchemaChanges());
    }

    @Test
    public void queuesALockPerDeviceAndSkipsADuplicate() throws Exception
    {
        // The list insert reports success per device id, one map entry for each command.
        Map<Integer, Boolean> result = CommandFactory.insertCommandList(Arrays.asList(
                CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.DeviceLock, DEVICE),
                CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.DeviceLock, DEVICE + 1)), null);
        assertEquals(Boolean.TRUE, result.get(DEVICE));
        assertEquals(Boolean.TRUE, result.get(DEVICE + 1));

        // Queuing the same lock for the same device again returns false, and the count stays at
        // one row.
        assertFalse(CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.DeviceLock, DEVICE), null));
        assertEquals(1, count(DEVICE, "DeviceLock"));
        assertEquals(1, count(DEVICE + 1, "DeviceLock"));
    }

    @Test
    public void anEraseForAUserChannelIsNotCreated() throws Exception
    {
        AbstractCommand erase = CommandFactory.createCommand(MDMCapableType.iPhoneUser, MDMCommand.EraseDevice, DEVICE + 2);
        // An erase for a user channel is refused, and the query below checks that no row exists
        // under either the user token or the device column.
        assertFalse(CommandFactory.insertCommand(erase, null));
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM mobile_device_management_commands WHERE mobile_user_pushtoken_id=? OR device_id=?");
        ps.setInt(1, DEVICE + 2);
        ps.setInt(2, DEVICE + 2);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        assertEquals(0, rs.getInt(1));
        DataSource.closeResultSet(ps, rs);
    }

    @Test
    public void anEraseWithADelayIsValidOnlyAfterIt() throws Exception
    {
        long before = System.currentTimeMillis();
        // The last argument is a delay in seconds: 300 seconds must move the valid-after time at
        // least 300000 ms past before.
        assertTrue(CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.EraseDevice, DEVICE + 3, 300), null));
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT command_valid_after_epoch FROM mobile_device_management_commands WHERE device_id=?");
        ps.setInt(1, DEVICE + 3);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        // before is taken ahead of the insert, so it is a safe lower bound for the stored time.
        assertTrue(rs.getLong(1) >= before + 300000);
        DataSource.closeResultSet(ps, rs);
    }

    /**
     * Counts the queued rows of one command name for one device, read straight from the table
     * rather than through CommandFactory.
     */
    private static int count(int device, String command) throws Exception
    {
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND command=?");
        ps.setInt(1, device);
        ps.setString(2, command);
        ResultSet rs = DataSource.executeQuery(ps);
        rs.next();
        int n = rs.getInt(1);
        DataSource.closeResultSet(ps, rs);
        return n;
    }
}
