package com.pelreren.jss.objects.clouddistributionpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ClientConfiguration;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.amazon.AmazonS3ClientFactory;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettings;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CloudContentManager;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactory;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ccm.CloudContentManagerStandIn;

/**
 * S3 clients take the proxy and retry settings; the Cloud Content Manager connection sets up a
 * bucket, uploads a file in chunks and lists it (against the CCM stand-in).
 */
public class CloudDistributionTest
{
    /**
     * Passed to DataSource.runQuery for its logging.
     */
    private static final Logger LOG = Logger.getLogger(CloudDistributionTest.class);

    @BeforeClass
    public static void schema() throws Exception
    {
        // The existing schema is read before changes are applied; applySchemaChanges must report
        // true.
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
    }

    @Test
    public void s3ClientsUseTheProxyAndRetrySettings()
    {
        // Clearing every proxy row first makes the client below one built without a proxy.
        DataSource.runQuery("DELETE FROM http_proxy_settings", LOG);
        AmazonS3ClientFactory factory = new AmazonS3ClientFactory();
        ClientConfiguration direct = factory.getAmazonS3Client("key", "secret").getClientConfiguration();
        // 15 is the retry count expected while the retry property is unset.
        assertEquals(15, direct.getMaxErrorRetry());
        assertEquals(null, direct.getProxyHost());

        // The password is stored encrypted with PasswordService, and the client is expected to
        // carry the plain value, checked below as "ppass".
        DataSource.runQuery("INSERT INTO http_proxy_settings (proxy_enabled, proxy_host, proxy_port, auth_username, auth_password_encrypted) VALUES (1,'proxy.local',3128,'puser',?)", LOG, PasswordService.encrypt("ppass"));
        // A system property under the SettingsKeys key overrides the retry count, here to 3. The
        // check uses the CloudFront client, so it must honour the same settings.
        System.setProperty(SettingsKeys.AMAZON_S3_MAX_ERROR_RETRY.getKey(), "3");
        try
        {
            ClientConfiguration proxied = factory.getAmazonCloudFrontClient("key", "secret").getClientConfiguration();
            assertEquals(3, proxied.getMaxErrorRetry());
            assertEquals("proxy.local", proxied.getProxyHost());
            assertEquals(3128, proxied.getProxyPort());
            assertEquals("puser", proxied.getProxyUsername());
            assertEquals("ppass", proxied.getProxyPassword());
        }
        finally
        {
            // Both the property and the proxy row are removed even on failure, so later tests see
            // the defaults again.
            System.clearProperty(SettingsKeys.AMAZON_S3_MAX_ERROR_RETRY.getKey());
            DataSource.runQuery("DELETE FROM http_proxy_settings", LOG);
        }
    }

    @Test
    public void ccmSetsUpABucketUploadsInChunksAndLists() throws Exception
    {
        CloudContentManagerStandIn ccm = new CloudContentManagerStandIn(0).start();
        try
        {
            CloudDistributionPoint point = new CloudDistributionPoint();
            CcmSettings settings = new CcmSettings();
            settings.setCcmUrl(ccm.getUrl());
            settings.setEndpointId("endpoint-" + new Random().nextInt(100000));
            point.setCcmSettings(settings);
            CloudContentManager manager = new CloudContentManager(point, new CcmClientFactory());

            assertTrue(manager.initialize());
            assertNotNull(ccm.getBucket(point.getCcmSettings().getBucketId()));
            assertTrue(manager.testConnection());
            // The entitlement question is answered "not allowed", as for an unpaid server.
            assertFalse(manager.isJSSValidForCCM("code"));

            // 2*1024*1024 + 12345 = 2109497 bytes, more than two MiB and not a whole number of
            // MiB, so the upload ends with a partial piece.
            byte[] data = new byte[2 * 1024 * 1024 + 12345];
            new Random().nextBytes(data);
            Package pkg = new Package();
            Monitor monitor = new Monitor();
            assertTrue(manager.uploadFileSynchronous("app.pkg", data.length, new ByteArrayInputStream(data), pkg, monitor));
            // Progress must end at 100, and the last byte count reported must equal the full
            // length.
            assertEquals(100, pkg.percent);
            assertEquals(data.length, monitor.bytes);
            assertTrue(monitor.saved);
            assertArrayEquals(data, ccm.getBucket(point.getCcmSettings().getBucketId()).files.get("app.pkg").toByteArray());

            List<CloudDistributionPointFileInfo> files = manager.getDirectoryListing();
            // The listing shows the one uploaded file with its full size.
            assertEquals(1, files.size());
            assertEquals("app.pkg", files.get(0).getFilename());
            assertEquals(data.length, files.get(0).getSize());

            // A file whose stream ends early is not complete: the monitor hears of the failure.
            Monitor failed = new Monitor();
            // The declared length is the full array, but the stream holds only its first 1000
            // bytes. The upload returns false and reports fileSaveFailed.
            assertFalse(manager.uploadFileSynchronous("short.pkg", data.length, new ByteArrayInputStream(data, 0, 1000), new Package(), failed));
            assertTrue(failed.failed);
        }
        finally
        {
            ccm.stop();
        }
    }

    /**
     * An Uploadable that keeps only the completion flag and the last percent; the file name and
     * the exception message are dropped.
     */
    private static class Package implements Uploadable
    {
        boolean complete;
        int percent;

        @Override
        public void setFileName(String fileName)
        {
        }

        @Override
        public void setCloudTransferComplete(boolean complete)
        {
            this.complete = complete;
        }

        @Override
        public boolean isCloudTransferComplete()
        {
            return complete;
        }

        @Override
        public void setCloudTransferPercentComplete(int percent)
        {
            this.percent = percent;
        }

        @Override
        public void setCloudException(String message)
        {
        }
    }

    /**
     * A FileSavedNotifiable that records the last byte count and whether the save succeeded or
     * failed.
     */
    private static class Monitor implements FileSavedNotifiable
    {
        long bytes;
        boolean saved;
        boolean failed;

        @Override
        public void bytesSaved(long bytes)
        {
            // Each call overwrites the field, so after an upload it holds the final total
            // reported.
            this.bytes = bytes;
        }

        @Override
        public void fileSaved(String location)
        {
            saved = true;
        }

        @Override
        public void fileSaveFailed(Exception e, String message)
        {
            failed = true;
        }
    }
}
