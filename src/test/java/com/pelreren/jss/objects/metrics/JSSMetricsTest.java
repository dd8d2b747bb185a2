/*
 * Runs against a live database. A class-level step first brings the schema up to date. One test
 * saves a Basic-level metrics row and builds the report from stored counts. The other records Self
 * Service VPP Mac app installs and reads the count for type 350. Counts are read before and after
 * each insert, so rows left by earlier runs do not upset the expected numbers.
 */
package com.pelreren.jss.objects.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.service.MetricServiceImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metrics row is stored and the report is built from the stored counts; Self Service VPP
 * installs are counted once each.
 */
public class JSSMetricsTest
{
    private static final Logger LOG = Logger.getLogger(JSSMetricsTest.class);

    @BeforeClass
    public static void schema() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        // The existing schema is read before applySchemaChanges runs. If that call does not report
        // true, the class stops here.
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
    }

    @Test
    public void storesTheMetricsRowAndBuildsTheReportFromStoredCounts() throws Exception
    {
        JSSMetrics metrics = new JSSMetrics();
        metrics.setMetricsCollectionLevel(JSSMetrics.CollectionLevel.Basic);
        assertTrue(new JSSMetricsHelper().update(metrics, null));
        String uuid = metrics.getJssUuid();
        // 36 characters is the length of a canonical hyphenated UUID string.
        assertEquals(36, uuid.length());
        // Reading the UUID back through the static getter shows that the row was stored, not only
        // held on the object.
        assertEquals(uuid, JSSMetricsHelper.getJSSMetrics().getJssUuid());
        // Exactly one row must carry this UUID, with collection_level 1 as the stored form of
        // Basic.
        assertEquals(1, count("SELECT COUNT(*) FROM jss_metrics WHERE jss_uuid=? AND collection_level=1", uuid));

        // Read before the insert so that the expected figure is relative: with 5 managed Macs
        // already present, the report must say 6.
        int managedMacs = count("SELECT COUNT(*) FROM computers_denormalized WHERE is_managed=1");
        DataSource.runQuery("INSERT INTO computers_denormalized (computer_name, is_managed) VALUES ('metrics mac', 1)", LOG);
        JSSMetrics other = new JSSMetrics();
        // other is never saved, so its UUID can only reach the report from the object passed to
        // buildMetricsRequest.
        other.setJssUuid("uuid-of-the-passed-metrics");
        String report = JSSMetricsHelper.marshalJSSMetricsRequest(JSSMetricsHelper.buildMetricsRequest(other));
        assertTrue(report, report.contains("<managedMacs>" + (managedMacs + 1) + "</managedMacs>"));
        assertTrue("the passed metrics' UUID is reported", report.contains("<jssUuid>uuid-of-the-passed-metrics</jssUuid>"));
        assertFalse("settings only at the full level", report.contains("jssSettings"));
    }

    @Test
    public void selfServiceVppInstallsAreCountedOnce()
    {
        // Gives an id from 1000000 to 1999999, so the UDID and assignment rows of this run don't
        // collide with earlier ones.
        long adamId = 1000000 + new Random().nextInt(1000000);
        int before = new SelfServiceMetricHelper().getSelfServiceInstalledCountByType(350);
        MetricServiceImpl service = new MetricServiceImpl();
        service.addSelfServiceVppMacAppInstallMetric(7, "UDID-" + adamId, adamId, 3);
        // An identical second call must add nothing: the count rises by 1, not 2.
        service.addSelfServiceVppMacAppInstallMetric(7, "UDID-" + adamId, adamId, 3);
        assertEquals(before + 1, new SelfServiceMetricHelper().getSelfServiceInstalledCountByType(350));

        // Without an admin account the install counts only when a VPP assignment holds the app.
        service.addSelfServiceVppMacAppInstallMetric(8, "UDID-" + adamId, adamId, -1);
        assertEquals(before + 1, new SelfServiceMetricHelper().getSelfServiceInstalledCountByType(350));
        // Random assignment id from 900000 to 900999, holding this run's adamId.
        DataSource.runQuery("INSERT INTO vpp_assignment_content (vpp_assignment_id, adam_id) VALUES (?,?)", LOG, 900000 + new Random().nextInt(1000), adamId);
        service.addSelfServiceVppMacAppInstallMetric(8, "UDID-" + adamId, adamId, -1);
        assertEquals(before + 2, new SelfServiceMetricHelper().getSelfServiceInstalledCountByType(350));
    }

    /**
     * Reads column 1 of the first row; a COUNT(*) query yields exactly one row, even when nothing
     * matches.
     */
    private static int count(String sql, Object... params)
    {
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
}
