/*
 * Integration tests that run the two patch monitors against the real database. The first test
 * seeds a title with a 1.0 patch on package 7 and an acknowledged extension attribute. It serves a
 * newer definition from a PatchFeedStandIn whose port comes from a knob, runs
 * SoftwareTitleMonitor, and checks the stored patches, publisher, extension attributes, queued
 * calculation and notification. It then runs the monitor again to see that nothing is rewritten.
 * The second test creates a title, inserts three computers, queues a calculation for each, runs
 * PatchCalculationQueueMonitor and polls until those queue rows are gone before reading
 * patch_queue. The private helpers wrap DataSource inserts, counts and queue reads.
 */
package com.pelreren.jss.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueMonitor;
import com.pelreren.jss.patch.jamfnation.Patch;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.patch.PatchFeedStandIn;

/**
 * The title monitor takes an updated title from the feed and rewrites its patches; the
 * calculation queue monitor processes a queued computer and rebuilds its patch queues.
 */
public class PatchMonitorsTest
{
    private static final Logger LOG = Logger.getLogger(PatchMonitorsTest.class);
    /**
     * A random suffix per run keeps the titles, applications and computers created here from
     * colliding with rows left by earlier runs in the same database.
     */
    private static final String RUN = String.valueOf(new Random().nextInt(1000000));

    @BeforeClass
    public static void schema() throws Exception
    {
        // Brings the database up to the current schema once, before any test; the assert fails the
        // class if applying the changes reports false, and recon fields are initialized only after
        // that.
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        ReconFieldHelper.initializeReconFields();
    }

    @Test
    public void titleMonitorTakesTheUpdatedTitleAndRewritesItsPatches() throws Exception
    {
        String softwareId = "App" + RUN;
        // The title's name id is the same value the feed summary carries as its id, so the
        // monitor's update lands on this row; insert returns the generated key.
        int titleId = insert("INSERT INTO patch_software_titles (name, name_id) VALUES (?,?)", "App " + RUN, softwareId);
        // An existing 1.0 patch on package 7, used later to show that the rewrite keeps the
        // package of a version it already knew.
        DataSource.runQuery("INSERT INTO patches (software_title_id, version, package_id) VALUES (?,?,?)", LOG, titleId, "1.0", 7);
        // Key and script match what the feed sends for "kept", so this row is expected to stay
        // acknowledged after the rewrite.
        DataSource.runQuery("INSERT INTO patch_software_title_extension_attributes (software_title_id, ea_key, script_contents, is_acknowledged) VALUES (?,?,?,1)", LOG, titleId, "kept", "echo 1");

        // The feed where the pom's JAMF_NATION_PATCH_API_URL_OVERRIDE knob names it.
        PatchFeedStandIn feed = new PatchFeedStandIn(new URL(Knobs.getValue(SettingsKeys.JAMF_NATION_PATCH_API_URL_OVERRIDE)).getPort()).start();
        try
        {
            // The feed lists patches newest first (2.0, then 1.0), which is the order asserted
            // after the run. It sends the unchanged "kept" script next to a new one.
            feed.putTitle("{\"software\":{\"summary\":{\"id\":\"" + softwareId + "\",\"name\":\"App " + RUN + "\",\"publisher\":\"Maker\",\"currentVersion\":\"2.0\",\"lastModified\":1500000000000},"
                    + "\"patches\":[{\"version\":\"2.0\",\"applicationName\":\"App\"},{\"version\":\"1.0\",\"applicationName\":\"App\"}]},"
                    + "\"extensionAttributes\":[{\"key\":\"kept\",\"scriptContents\":\"echo 1\"},{\"key\":\"new\",\"scriptContents\":\"echo 2\"}],\"requirements\":[\"App\"]}");
            // One run reads the updated title from the feed and rewrites its patches and extension
            // attributes in the database.
            new SoftwareTitleMonitor().run();

            SoftwareTitle title = SoftwareTitleHelper.getInstance().read(titleId);
            assertEquals(Arrays.asList("2.0", "1.0"), versions(title.getPatches()));
            // The 2.0 patch is new and has no package, which reads back as -1.
            assertEquals(-1, title.getPatches().get(0).getPackageId());
            assertEquals("the package of the existing 1.0 is kept", 7, title.getPatches().get(1).getPackageId());
            assertEquals("Maker", title.getPublisher());
            assertTrue("an unchanged script stays acknowledged", title.getExtensionAttributes().get(0).isAcknowledged());
            assertEquals("new", title.getExtensionAttributes().get(1).getKey());
            assertTrue("a new script waits for review", !title.getExtensionAttributes().get(1).isAcknowledged());
            // The rewrite is expected to queue exactly one calculation row for the title
            // (object_type 600) and to store one notification for it.
            assertEquals(1, count("SELECT COUNT(*) FROM patch_calculation_queue WHERE object_type=600 AND object_id=?", titleId));
            assertEquals(1, count("SELECT COUNT(*) FROM patch_notifications WHERE software_title_id=?", titleId));

            // Nothing newer in the feed: the next run leaves the title alone.
            int patchId = title.getPatches().get(0).getId();
            // Second run with the same feed. The 2.0 patch must keep its id, which shows that the
            // patches were not deleted and inserted again.
            new SoftwareTitleMonitor().run();
            assertEquals(patchId, SoftwareTitleHelper.getInstance().read(titleId).getPatches().get(0).getId());
        }
        finally
        {
            // In finally so the feed server is stopped even when an assertion fails.
            feed.stop();
        }
    }

    @Test
    public void calculationQueueMonitorRebuildsTheQueuesOfAQueuedComputer() throws Exception
    {
        // The single requirement is the application name the computers below report. Patch 3.0
        // needs macOS 10.11, and patch 2.0 has no minimum.
        SoftwareTitle title = new SoftwareTitle();
        title.setName("Tool " + RUN);
        title.setNameId("Tool" + RUN);
        title.setRequirements(Arrays.asList("Tool" + RUN));
        title.setPatches(Arrays.asList(patch("3.0", "10.11"), patch("2.0", "")));
        // The asserts at the end read the title and patch ids from these same objects, so create
        // is expected to fill them in.
        assertTrue(SoftwareTitleHelper.getInstance().create(title, null));

        // Three computers running Tool 2.0: a managed 10.12, a managed 10.10 below the 10.11
        // minimum of 3.0, and an unmanaged 10.12.
        int current = computer("10.12", true, "2.0");
        int old = computer("10.10", true, "2.0");
        int unmanaged = computer("10.12", false, "2.0");
        // A patch_queue row for title id -5 on the current computer. The later assert expects only
        // the real title's row, so the rebuild must remove it.
        DataSource.runQuery("INSERT INTO patch_queue (software_title_id, computer_id, have_patch_id, need_patch_id) VALUES (-5,?,1,1)", LOG, current);
        for (int id : new int[] {current, old, unmanaged})
        {
            // Object type 1 is the type the polling query below counts.
            PatchCalculationQueueHelper.getInstance().addCalculationToQueue(1, id, false);
        }

        // The rows may still be there when run returns. The loop polls every 100 ms, at most 100
        // times (about 10 s), until all three are gone.
        PatchCalculationQueueMonitor.getInstance().run();
        for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM patch_calculation_queue WHERE object_type=1 AND object_id IN (?,?,?)", current, old, unmanaged) > 0; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(0, count("SELECT COUNT(*) FROM patch_calculation_queue WHERE object_type=1 AND object_id IN (?,?,?)", current, old, unmanaged));

        int p3 = title.getPatches().get(0).getId();
        int p2 = title.getPatches().get(1).getId();
        // Rows flatten to title, have, need: the 10.12 computer has the 2.0 patch and needs the
        // 3.0 patch.
        assertEquals(Arrays.asList(title.getID(), p2, p3), queue(current));
        assertEquals("macOS 10.10 cannot take 3.0", Arrays.asList(title.getID(), p2, p2), queue(old));
        // The unmanaged computer is expected to get no rows at all.
        assertEquals(new ArrayList<Integer>(), queue(unmanaged));
    }

    /**
     * The empty minimum OS is used for the 2.0 patch, which the 10.10 computer is expected to be
     * offered.
     */
    private static Patch patch(String version, String minimumOs)
    {
        Patch patch = new Patch();
        patch.setVersion(version);
        patch.setApplicationName("Tool" + RUN);
        patch.setMinimumOperatingSystem(minimumOs);
        return patch;
    }

    /**
     * Inserts a computer row and one application record for Tool plus the run suffix at
     * toolVersion; is_managed is stored as 1 or 0, and the generated computer id is returned.
     */
    private static int computer(String os, boolean managed, String toolVersion) throws Exception
    {
        int id = insert("INSERT INTO computers_denormalized (computer_name, os_version, is_managed) VALUES (?,?,?)", "mac" + RUN, os, managed ? 1 : 0);
        DataSource.runQuery("INSERT INTO computer_applications (computer_id, application_name, application_version) VALUES (?,?,?)", LOG, id, "Tool" + RUN, toolVersion);
        return id;
    }

    private static List<String> versions(List<Patch> patches)
    {
        List<String> versions = new ArrayList<>();
        for (Patch patch : patches)
        {
            versions.add(patch.getVersion());
        }
        return versions;
    }

    /** All patch queue rows of the computer as title, have, need. */
    private static List<Integer> queue(int computerId)
    {
        // Ordered by title id, so a surviving -5 row would come first. Each row adds three ints to
        // one flat list, and a computer without rows gives an empty list.
        return DataSource.runSelect("SELECT software_title_id, have_patch_id, need_patch_id FROM patch_queue WHERE computer_id=? ORDER BY software_title_id", LOG, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> values = new ArrayList<>();
                while (rs.next())
                {
                    values.addAll(Arrays.asList(rs.getInt(1), rs.getInt(2), rs.getInt(3)));
                }
                return values;
            }
        }, computerId);
    }

    private static int count(String sql, Object... params)
    {
        // Reads the first column of the first row, which suits COUNT(*) without GROUP BY since
        // that always returns one row.
        return DataSource.runSelect(sql, LOG, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                rs.next();
                return rs.getInt(1);
            }
        }, params);
    }

    private static int insert(String sql, Object... params)
    {
        // runInsert hands the generated key to the callback, and the one-element array lets the
        // anonymous class write it back; it stays -1 if the callback is never called.
        final int[] id = {-1};
        DataSource.runInsert(sql, LOG, new com.google.common.base.Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer key)
            {
                id[0] = key;
                return null;
            }
        }, params);
        return id[0];
    }
}
