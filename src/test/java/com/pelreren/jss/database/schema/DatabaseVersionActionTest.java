/*
 * Integration tests that work on a live database through ITSupport.jdbc. They seed rows with plain
 * SQL, run the start sequence in the order the private start helper fixes, and read results back
 * as bracketed lists built by column. The upgrade test rewrites the schema information row to an
 * older version so the version actions apply, then starts again to show that recorded action names
 * stop a rerun. The new-database test drops every table first, so lookupExistingSchema finds
 * nothing and reports the running version.
 */
package com.pelreren.jss.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.database.schema.changeactions._9_9_7.DeduplicateVppLicenses;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.PasswordService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * With the stored schema version below 9.97 the start's version actions clean the data of
 * 9.9.4 and 9.9.7, and an action already recorded as processed does not run again. A new
 * database is created at the running version and runs no version action, then or later.
 */
public class DatabaseVersionActionTest
{
    /**
     * nanoTime gives each test instance a value that goes into serials, licence ids and binding
     * names, so rows left by earlier runs against the same database never match this run's
     * queries.
     */
    private final long unique = System.nanoTime();

    /** The start's steps up to the helpers: check, BEFORE actions, schema changes, AFTER actions, record. */
    private static VerifyDatabaseSchema start()
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        String version = schema.getDatabaseSchemaVersion();
        // The version is captured once before any step, so both action passes compare against the
        // stored old version rather than whatever recordSchemaUpdate writes at the end.
        assertTrue(DatabaseVersionAction.execute(VersionActionOrder.BEFORE_CHANGE_ACTIONS, version, schema, schema.getExistingTables()));
        assertTrue(schema.applySchemaChanges());
        assertTrue(DatabaseVersionAction.execute(VersionActionOrder.AFTER_CHANGE_ACTIONS, version, schema, schema.getExistingTables()));
        // Recording stores the version and the processed action names; the second start in the
        // upgrade test depends on this record.
        assertTrue(schema.recordSchemaUpdate());
        return schema;
    }

    @Test
    public void upgradeFromBelow997RunsTheActionsOnce() throws Exception
    {
        VerifyDatabaseSchema setUp = new VerifyDatabaseSchema();
        setUp.lookupExistingSchema();
        // Schema changes run first so every table the seed rows are inserted into exists.
        assertTrue(setUp.applySchemaChanges());
        String serial = "DEP" + unique;
        long license = unique;
        try (Connection db = ITSupport.jdbc(); Statement st = db.createStatement())
        {
            // After this the only schema row says 9.93 with no processed actions, so the next
            // start treats the database as older than 9.97.
            st.execute("DELETE FROM db_schema_information");
            st.execute("INSERT INTO db_schema_information (version, version_change_date_epoch, processed_actions) VALUES ('9.93', 1, '')");
            // a database from before 9.97 has no unique key on the licences yet
            st.execute("ALTER TABLE vpp_licenses DROP INDEX IF EXISTS vpp_license_apple_id");
            // Three assignment dates for one serial, inserted out of order; after the start only
            // 300, the largest, is expected to remain.
            for (long assigned : new long[] {100, 300, 200})
            {
                st.execute("INSERT INTO device_enrollment_program_devices (serial_number, device_assigned_date_epoch) VALUES ('"
                        + serial + "', " + assigned + ")");
            }
            // Three licence rows share one apple id; after the start only the row with
            // update_epoch 9, the highest, is expected to remain.
            insertLicenses(st, license, 5, 9, 1);
            List<Integer> vaults = new ArrayList<Integer>();
            // After the start, certificate ids -1 and 0 are expected to read as null and 7 to
            // stay, in id order.
            for (int certificate : new int[] {-1, 0, 7})
            {
                vaults.add(insert(db, "INSERT INTO file_vault_2 (file_vault_2_certificate_id) VALUES (" + certificate + ")"));
            }
            // One binding has a plain password and one an already encrypted password. Afterwards
            // the plain one must decrypt back to its text and the encrypted one must be unchanged.
            int plainBinding = insert(db, "INSERT INTO directory_bindings (name, password) VALUES ('plain" + unique + "', 'secret')");
            String encrypted = PasswordService.encrypt("kept");
            int encryptedBinding = insert(db, "INSERT INTO directory_bindings (name, password) VALUES ('enc" + unique + "', '" + encrypted + "')");

            VerifyDatabaseSchema schema = start();

            assertEquals("[300]", column(st, "SELECT device_assigned_date_epoch FROM device_enrollment_program_devices WHERE serial_number='" + serial + "'"));
            assertEquals("[9]", column(st, "SELECT update_epoch FROM vpp_licenses WHERE apple_license_id=" + license));
            assertEquals("[null, null, 7]", column(st, "SELECT file_vault_2_certificate_id FROM file_vault_2 WHERE file_vault_2_id IN ("
                    + vaults.get(0) + "," + vaults.get(1) + "," + vaults.get(2) + ") ORDER BY file_vault_2_id"));
            // column returns a bracketed list, and the regex strips the brackets so the single
            // stored value can be decrypted.
            assertEquals("secret", PasswordService.decrypt(column(st, "SELECT password FROM directory_bindings WHERE directory_binding_id=" + plainBinding).replaceAll("^\\[|\\]$", "")));
            assertEquals("[" + encrypted + "]", column(st, "SELECT password FROM directory_bindings WHERE directory_binding_id=" + encryptedBinding));
            // Processed actions are recorded by canonical class name.
            assertTrue(schema.getLastSchemaUpdate().getProcessedActions().contains(DeduplicateVppLicenses.class.getCanonicalName()));

            // A second start: the recorded DEP action does not run, so a new duplicate stays.
            st.execute("INSERT INTO device_enrollment_program_devices (serial_number, device_assigned_date_epoch) VALUES ('"
                    + serial + "', 400)");
            start();
            // ORDER BY fixes the list order so the comparison with [300, 400] is stable.
            assertEquals("[300, 400]", column(st, "SELECT device_assigned_date_epoch FROM device_enrollment_program_devices WHERE serial_number='"
                    + serial + "' ORDER BY device_assigned_date_epoch"));
        }
    }

    @Test
    public void newDatabaseIsCreatedAtTheRunningVersion() throws Exception
    {
        try (Connection db = ITSupport.jdbc(); Statement st = db.createStatement())
        {
            // SHOW TABLES yields one name per row. With the brackets removed, the list's ", "
            // separators leave a comma list that a single DROP TABLE accepts.
            String tables = column(st, "SHOW TABLES").replaceAll("^\\[|\\]$", "");
            if (!tables.isEmpty())
            {
                // An empty schema leaves an empty string, so the drop is skipped rather than
                // issued with no table.
                st.execute("DROP TABLE " + tables);
            }
        }
        // The new database's start, then a second start: neither runs an action.
        for (int run = 0; run < 2; run++)
        {
            VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
            schema.lookupExistingSchema();
            // With the database just created, the looked-up version must equal the running
            // version, so no version action falls below it.
            assertEquals(Versions.getJssVersion(), schema.getDatabaseSchemaVersion());
            assertTrue(DatabaseVersionAction.execute(VersionActionOrder.BEFORE_CHANGE_ACTIONS, schema.getDatabaseSchemaVersion(), schema, schema.getExistingTables()));
            assertTrue(schema.applySchemaChanges());
            assertTrue(DatabaseVersionAction.execute(VersionActionOrder.AFTER_CHANGE_ACTIONS, schema.getDatabaseSchemaVersion(), schema, schema.getExistingTables()));
            // This holds on both passes: the first creates the database and the second finds it
            // recorded, and neither may process an action.
            assertTrue(schema.getProcessedActionsThisRun().isEmpty());
            assertTrue(schema.recordSchemaUpdate());
        }
    }

    private static void insertLicenses(Statement st, long appleLicenseId, long... updateEpochs) throws Exception
    {
        for (long epoch : updateEpochs)
        {
            st.execute("INSERT INTO vpp_licenses (apple_license_id, update_epoch) VALUES (" + appleLicenseId + ", " + epoch + ")");
        }
    }

    /**
     * Runs one insert and returns the generated id of the inserted row, which is used to find that
     * row again after the start.
     */
    private static int insert(Connection db, String sql) throws Exception
    {
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys())
            {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Collects the first column of every row and returns List.toString, for example [300, 400], or
     * [] when there are no rows. SQL NULL shows as null, as in [null, null, 7].
     */
    private static String column(Statement st, String sql) throws Exception
    {
        List<String> values = new ArrayList<String>();
        try (ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        return values.toString();
    }
}
