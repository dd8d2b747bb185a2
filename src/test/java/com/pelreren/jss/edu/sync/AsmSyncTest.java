/*
 * Runs the ASM sync against an HTTP roster service started on the port and token that the ASM
 * knobs name, with ASM enabled and one instance inserted for a random DEP id. Each round sets the
 * service's lists and requests a manual sync, which leaves a pending active sync. sync() then runs
 * AsmSyncMonitor once and polls until the instance's last_sync_epoch changes and its active sync
 * is gone. Counts over the roster tables for that DEP id follow. The second round drops a person,
 * makes the locations list fail, and waits against the first sync's epoch.
 */
package com.pelreren.jss.edu.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.asm.RosterServiceStandIn.record;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.settings.EduFeatureSettings;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.google.common.base.Function;

import stubs.asm.RosterServiceStandIn;

/**
 * A manual sync, picked up by the sync monitor, stores the persons (two pages), classes with
 * their members, courses and locations of the roster stand-in and is recorded as successful; a
 * failed list is recorded as a failed sync and deletes nothing.
 */
public class AsmSyncTest
{
    private static final Logger LOG = Logger.getLogger(AsmSyncTest.class);

    @Test
    public void syncStoresTheRosterAndRecordsAFailedFetch() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        // The roster service where the pom's ASM_API_URL and ASM_SESSION_TOKEN knobs name it.
        RosterServiceStandIn roster = new RosterServiceStandIn(new URL(Knobs.getValue(SettingsKeys.ASM_API_URL)).getPort(), Knobs.getValue(SettingsKeys.ASM_SESSION_TOKEN)).start();
        EduFeatureSettings settings = EduFeatureSettingsHelper.getInstance().getSettings();
        settings.setEnableAppleSchoolManager(true);
        assertTrue(EduFeatureSettingsHelper.getInstance().update(settings, null));
        final int dep = 100000 + new Random().nextInt(800000);
        // A one-element array lets the anonymous callback hand the generated id out, because a
        // local captured by it must be effectively final.
        final int[] asmId = new int[1];
        // runInsert passes the new row's generated id to the callback.
        DataSource.runInsert("INSERT INTO apple_school_manager_instances (name, device_enrollment_program_instance_id) VALUES (?,?)", LOG, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                asmId[0] = id;
                return null;
            }
        }, "J48 " + dep, dep);
        AppleSchoolManagerInstance asm = AppleSchoolManagerInstanceHelper.getInstance().getById(asmId[0]);

        // Three persons, of which only p1 has a first name, as the count for Ann checks.
        roster.setList("persons", Arrays.asList(record("unique_identifier", "p1", "first_name", "Ann"), record("unique_identifier", "p2"), record("unique_identifier", "p3")));
        // cl1 lists two students and one instructor, which should become three member rows.
        roster.setList("classes", Arrays.asList(record("unique_identifier", "cl1", "name", "Art", "course_unique_identifier", "co1",
                "student_unique_identifiers", Arrays.asList("p1", "p2"), "instructor_unique_identifiers", Arrays.asList("p3"))));
        roster.setList("courses", Arrays.asList(record("unique_identifier", "co1", "name", "Arts")));
        roster.setList("locations", Arrays.asList(record("unique_identifier", "lo1", "name", "North")));

        AppleSchoolManagerInstanceHelper.getInstance().manuallySyncAsmInstance(asm);
        // The manual request leaves a Pending active sync for the monitor to pick up.
        assertEquals(AsmActiveSync.AsmSyncStatus.Pending, AsmActiveSyncRepoImpl.getInstance().getAsmActiveSync(asm.getID()).getSyncStatus());
        // A previous epoch of 0 lets any recorded sync end the wait; the returned epoch is the
        // baseline for the second round.
        long firstSync = sync(asm.getID(), 0);
        assertEquals(1, count("SELECT COUNT(*) FROM apple_school_manager_instances WHERE last_sync_success = 1 AND instance_id = ?", asm.getID()));
        // The active sync row is gone once the sync has finished.
        assertEquals(null, AsmActiveSyncRepoImpl.getInstance().getAsmActiveSync(asm.getID()));
        assertEquals(3, count("SELECT COUNT(*) FROM roster_users WHERE device_enrollment_program_instance_id = ?", dep));
        assertEquals(1, count("SELECT COUNT(*) FROM roster_users WHERE first_name = 'Ann' AND device_enrollment_program_instance_id = ?", dep));
        assertEquals(3, count("SELECT COUNT(*) FROM roster_class_members WHERE class_unique_identifier = 'cl1' AND device_enrollment_program_instance_id = ?", dep));
        assertEquals(1, count("SELECT COUNT(*) FROM roster_classes WHERE name = 'Art' AND device_enrollment_program_instance_id = ?", dep));
        assertEquals(1, count("SELECT COUNT(*) FROM roster_courses WHERE device_enrollment_program_instance_id = ?", dep));
        assertEquals(1, count("SELECT COUNT(*) FROM roster_locations WHERE device_enrollment_program_instance_id = ?", dep));

        // p3 left the roster, but the locations cannot be read: the sync fails and deletes nothing.
        roster.setList("persons", Arrays.asList(record("unique_identifier", "p1"), record("unique_identifier", "p2")));
        // Reads of the locations list answer with HTTP 500.
        roster.failList("locations", 500);
        AppleSchoolManagerInstanceHelper.getInstance().manuallySyncAsmInstance(asm);
        sync(asm.getID(), firstSync);
        assertEquals(1, count("SELECT COUNT(*) FROM apple_school_manager_instances WHERE last_sync_success = 0 AND instance_id = ?", asm.getID()));
        // Still 3 persons, because the failed sync did not delete p3.
        assertEquals(3, count("SELECT COUNT(*) FROM roster_users WHERE device_enrollment_program_instance_id = ?", dep));
        roster.stop();
    }

    /** Runs the sync monitor once and waits for the instance's sync to end; returns when it did. */
    private static long sync(int asmId, long previous) throws Exception
    {
        // The monitor makes one pass; the loop below covers a sync that is still finishing after
        // run returns.
        new AsmSyncMonitor().run();
        for (int i = 0; i < 80; i++)
        {
            long last = count("SELECT last_sync_epoch FROM apple_school_manager_instances WHERE instance_id = ?", asmId);
            // The sync counts as over only when the epoch differs from the previous one and no
            // active sync remains; 80 tries 250 ms apart give it about 20 seconds.
            if (last != previous && AsmActiveSyncRepoImpl.getInstance().getAsmActiveSync(asmId) == null)
            {
                return last;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("The sync did not end");
    }

    private static long count(String sql, Object... params)
    {
        return DataSource.runSelect(sql, LOG, new RsFunction<Long>()
        {
            @Override
            public Long apply(ResultSet rs) throws SQLException
            {
                // Returns -1 when no row comes back.
                return rs.next() ? rs.getLong(1) : -1L;
            }
        }, params);
    }
}
