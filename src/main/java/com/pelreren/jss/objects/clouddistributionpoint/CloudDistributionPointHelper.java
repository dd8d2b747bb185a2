package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettings;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Reads the cloud distribution point from cloud_distribution_points (the CCM tokens are kept
 * encrypted) and stores its upload progress and file inventory.
 */
public class CloudDistributionPointHelper
{
    private static final Logger jamfLog = Logger.getLogger(CloudDistributionPointHelper.class);

    /**
     * The stored cloud distribution point; a new one without settings when none is stored.
     */
    public static CloudDistributionPoint getCloudDistributionPointObject()
    {
        // Only the row with the lowest ID is read. Any further rows are ignored.
        CloudDistributionPoint point = DataSource.runSelect("SELECT * FROM cloud_distribution_points ORDER BY cloud_distribution_point_id LIMIT 1", jamfLog, new RsFunction<CloudDistributionPoint>()
        {
            @Override
            public CloudDistributionPoint apply(ResultSet rs) throws SQLException
            {
                // With no row this gives null, which the method turns into a new point below.
                if (rs == null || !rs.next())
                {
                    return null;
                }
                CloudDistributionPoint p = new CloudDistributionPoint();
                p.setID(rs.getInt("cloud_distribution_point_id"));
                // Only the value 1 means master. Any other stored value reads as false.
                p.setMaster(rs.getInt("is_master") == 1);
                CcmSettings settings = new CcmSettings();
                settings.setCcmUrl(rs.getString("ccm_url"));
                settings.setEndpointId(rs.getString("ccm_endpoint_id"));
                settings.setBucketId(rs.getString("ccm_bucket_id"));
                // Token columns are decrypted here, so the settings hold plain tokens.
                settings.setReadToken(PasswordService.decrypt(rs.getString("ccm_read_token_encrypted")));
                settings.setReadWriteToken(PasswordService.decrypt(rs.getString("ccm_readwrite_token_encrypted")));
                // Expiry columns are taken as epoch milliseconds, because DateTime(long) takes
                // milliseconds. A stored 0 becomes the epoch start, not null.
                settings.setReadWriteTokensExpires(new DateTime(rs.getLong("ccm_readwrite_token_expires_epoch")));
                settings.setRenewToken(PasswordService.decrypt(rs.getString("ccm_renew_token_encrypted")));
                settings.setRenewTokenExpires(new DateTime(rs.getLong("ccm_renew_token_expires_epoch")));
                p.setCcmSettings(settings);
                return p;
            }
        });
        // Callers never get null. A new CloudDistributionPoint, without CCM settings, stands for
        // none stored.
        return point == null ? new CloudDistributionPoint() : point;
    }

    /** Whether the cloud distribution point is where new files are hosted first. */
    public static boolean isMasterDistributionTechnology()
    {
        // This reads the database on every call.
        return getCloudDistributionPointObject().isMaster();
    }

    /**
     * Each call inserts a new row. An existing status is never updated here.
     */
    public static boolean createCloudUploadStatus(CloudDistributionPoint.CloudUploadStatus status)
    {
        return DataSource.runQuery("INSERT INTO cloud_upload_status (cloud_distribution_point_id, file_name, started_epoch, last_updated_epoch, percent_complete) VALUES (?,?,?,?,?)", jamfLog,
            status.getCloudDistributionPointId(), status.getFileName(), status.getStartedEpoch(), status.getLastUpdatedEpoch(), status.getPercentComplete());
    }

    /** Replaces the stored file inventory of the point. */
    static void saveInventory(int cloudDistributionPointId, List<CloudDistributionPointFileInfo> files)
    {
        // Deleting first makes this a replace, so an empty list leaves the point with no
        // inventory. The delete and each insert run as separate queries.
        DataSource.runQuery("DELETE FROM cloud_distribution_point_files WHERE cloud_distribution_point_id=?", jamfLog, cloudDistributionPointId);
        for (CloudDistributionPointFileInfo file : files)
        {
            DataSource.runQuery("INSERT INTO cloud_distribution_point_files (cloud_distribution_point_id, file_name, size, last_modified_epoch, status, checksum) VALUES (?,?,?,?,?,?)", jamfLog,
                cloudDistributionPointId, file.getFilename(), file.getSize(), file.getLastModifiedEpoch(), file.getStatus(), file.getCheckSum());
        }
    }
}
