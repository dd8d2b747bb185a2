/*
 * Checks how the MDM servlet handles a device's reply to one subcommand of an InstallBYOProfile
 * command. Each test stores a device, a parent command row and its rows in
 * byo_profile_subcommands, each with a fresh UUID. It then PUTs the device's plist quoting that
 * UUID as CommandUUID. The database checks show that a finished step removes its subcommand row,
 * that the parent is completed only when none remain, and that a NeedsRedemption state queues an
 * ApplyRedemptionCode command. Random UDIDs and UUIDs keep rows from one run apart from rows left
 * in the shared database by others.
 */
package com.pelreren.jss.mdm;

import static com.pelreren.jss.mdm.AuthenticateIT.column;
import static com.pelreren.jss.mdm.AuthenticateIT.plist;
import static com.pelreren.jss.mdm.AuthenticateIT.plistOf;
import static com.pelreren.jss.mdm.AuthenticateIT.put;
import static com.pelreren.jss.mdm.AuthenticateIT.storeDevice;
import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.Test;

/**
 * A device's status for a subcommand of an InstallBYOProfile command, through the MDM servlet.
 */
public class BYOProfileIT
{
    @Test
    public void subcommandStatusesRollUpToTheParent() throws Exception
    {
        String udid = UUID.randomUUID().toString();
        // The returned device id is what ties the parent command and subcommand rows to the UDID
        // that the plist replies quote.
        int device = storeDevice(udid);
        // Because the device id is non-zero, store binds it to the first placeholder and the UUID
        // to the second. The generated id comes back as the parent.
        int parent = store("INSERT INTO mobile_device_management_commands (device_id, command, uuid) VALUES (?, 'InstallBYOProfile', ?)", device, UUID.randomUUID().toString());
        // An app id of -1 is used for steps that are not tied to a stored app. Both steps exist
        // before any reply, so the parent starts with two pending subcommands.
        String profileStep = subcommand(parent, device, "InstallProfile", -1);
        String appStep = subcommand(parent, device, "InstallApplication", -1);

        // acknowledged while another step is left: the step is done, the parent waits
        assertEquals(200, put(plist("Status", "Acknowledged", "CommandUUID", profileStep, "UDID", udid)).status);
        // Only the acknowledged step's row is gone: 2 rows became 1.
        assertEquals(1, column("SELECT COUNT(*) FROM byo_profile_subcommands WHERE mobile_device_management_command_id=?", parent));
        // A date_completed_epoch of 0 shows the parent was not completed while a step is still
        // pending.
        assertEquals(0, column("SELECT date_completed_epoch FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?", parent));

        // "AppAlreadyQueued" counts as success, and the last step completes the parent without error
        assertEquals(200, put(plistOf("<key>Status</key><string>Error</string><key>RejectionReason</key><string>AppAlreadyQueued</string>"
                + "<key>CommandUUID</key><string>" + appStep + "</string><key>UDID</key><string>" + udid + "</string><key>ErrorChain</key><array><dict>"
                + "<key>ErrorCode</key><integer>12035</integer><key>ErrorDomain</key><string>MCMDMErrorDomain</string><key>RejectionReason</key><string>AppAlreadyQueued</string>"
                + "</dict></array>")).status);
        // With the last subcommand row removed, none remain for the parent.
        assertEquals(0, column("SELECT COUNT(*) FROM byo_profile_subcommands WHERE mobile_device_management_command_id=?", parent));
        // The SQL expression yields 1 only if all three hold. Status is Acknowledged, error_code
        // is -1 and a completion time is set, so the Error reply was recorded on the parent as a
        // success.
        assertEquals(1, column("SELECT apns_result_status='Acknowledged' AND error_code=-1 AND date_completed_epoch>0 FROM mobile_device_management_commands "
                + "WHERE mobile_device_management_command_id=?", parent));
        // Completing the parent also queued exactly one UpdateInventory command for this device.
        assertEquals(1, column("SELECT COUNT(*) FROM mobile_device_management_commands WHERE command='UpdateInventory' AND device_id=?", device));
    }

    @Test
    public void needsRedemptionQueuesTheRedemptionCode() throws Exception
    {
        String udid = UUID.randomUUID().toString();
        int device = storeDevice(udid);
        // The number 0 makes store skip the int. Its index stays at 1, so the name "paid-<udid>"
        // fills the only placeholder.
        int app = store("INSERT INTO mobile_device_apps (name, version, bundle_id) VALUES (?, '1.0', 'com.example.paid')", 0, "paid-" + udid);
        // The device id is bound first, and the app id is passed as text through the string slot
        // into the second placeholder.
        store("INSERT INTO mobile_device_app_deployment_queue (device_id, mobile_device_app_id) VALUES (?, ?)", device, String.valueOf(app));
        int parent = store("INSERT INTO mobile_device_management_commands (device_id, command, uuid) VALUES (?, 'InstallBYOProfile', ?)", device, UUID.randomUUID().toString());
        // This step carries the real app id, so the reply can be related to the deployment queue
        // entry stored above.
        String appStep = subcommand(parent, device, "InstallApplication", app);

        // Status is Acknowledged, yet the State of NeedsRedemption is what the checks below depend
        // on.
        assertEquals(200, put(plist("Status", "Acknowledged", "State", "NeedsRedemption", "CommandUUID", appStep, "UDID", udid)).status);
        // The queued ApplyRedemptionCode command holds the app id in its profile_id column.
        assertEquals(1, column("SELECT COUNT(*) FROM mobile_device_management_commands WHERE command='ApplyRedemptionCode' AND profile_id=" + app + " AND device_id=?", device));
        // The device's queue entry is marked NeedsRedemption rather than being removed.
        assertEquals(1, column("SELECT status='NeedsRedemption' FROM mobile_device_app_deployment_queue WHERE device_id=?", device));
    }

    /**
     * Inserts one subcommand row under the parent for the device and returns its new UUID, which a
     * reply must quote as CommandUUID. Pass -1 as app when the step has no stored app.
     */
    private static String subcommand(int parent, int device, String command, int app) throws Exception
    {
        String uuid = UUID.randomUUID().toString();
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO byo_profile_subcommands (mobile_device_management_command_id, mobile_device_id, uuid, command, mobile_device_app_id) VALUES (?,?,?,?,?)");
            ps.setInt(1, parent);
            ps.setInt(2, device);
            ps.setString(3, uuid);
            ps.setString(4, command);
            ps.setInt(5, app);
            ps.executeUpdate();
        }
        return uuid;
    }

    /** Runs an insert whose parameters are an int (skipped when 0) and a string; returns the new id. */
    private static int store(String sql, int number, String text) throws Exception
    {
        // Each call opens its own connection, which try-with-resources closes once the id has been
        // read.
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            int i = 1;
            // A number of 0 means the statement's first placeholder is not an int, so a real value
            // of 0 can never be bound this way.
            if (number != 0)
            {
                ps.setInt(i++, number);
            }
            ps.setString(i, text);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // Gives -1 when the driver reports no generated key.
            return keys.next() ? keys.getInt(1) : -1;
        }
    }
}
