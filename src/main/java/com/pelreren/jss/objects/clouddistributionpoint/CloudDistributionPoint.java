/*
 * Holds a cloud distribution point's ID, master flag and Cloud Content Manager settings, and runs
 * its file inventory. requestInventoryUpdate checks for a bucket ID, then queues a task on
 * ThreadPool. The task opens a CloudContentManager, lists the files, stores them through
 * CloudDistributionPointHelper.saveInventory and then runs the post-inventory tasks. The caller
 * returns without waiting for any of this. CloudUploadStatus is an immutable value describing one
 * upload's progress.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettings;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CloudContentManager;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactory;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.StringUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The server's cloud distribution point (a row of cloud_distribution_points), served by the Cloud
 * Content Manager with the settings in its CcmSettings.
 */
public class CloudDistributionPoint
{
    private static final Logger jamfLog = Logger.getLogger(CloudDistributionPoint.class);

    /**
     * -1 until an ID is assigned with setID.
     */
    private int id = -1;
    private boolean master;
    private CcmSettings ccmSettings;

    /**
     * The progress of one file upload, kept in cloud_upload_status.
     */
    public static class CloudUploadStatus
    {
        private final int cloudDistributionPointId;
        private final String fileName;
        private final long startedEpoch;
        private final long lastUpdatedEpoch;
        private final int percentComplete;

        public CloudUploadStatus(int cloudDistributionPointId, String fileName, long startedEpoch, long lastUpdatedEpoch, int percentComplete)
        {
            this.cloudDistributionPointId = cloudDistributionPointId;
            this.fileName = fileName;
            this.startedEpoch = startedEpoch;
            this.lastUpdatedEpoch = lastUpdatedEpoch;
            this.percentComplete = percentComplete;
        }

        public int getCloudDistributionPointId()
        {
            return cloudDistributionPointId;
        }

        public String getFileName()
        {
            return fileName;
        }

        public long getStartedEpoch()
        {
            return startedEpoch;
        }

        public long getLastUpdatedEpoch()
        {
            return lastUpdatedEpoch;
        }

        public int getPercentComplete()
        {
            return percentComplete;
        }
    }

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public boolean isMaster()
    {
        return master;
    }

    public void setMaster(boolean master)
    {
        this.master = master;
    }

    public CcmSettings getCcmSettings()
    {
        return ccmSettings;
    }

    public void setCcmSettings(CcmSettings ccmSettings)
    {
        this.ccmSettings = ccmSettings;
    }

    /**
     * Takes the inventory of the files the point holds in the background and stores it; nothing
     * is done while no bucket is set up.
     */
    public void requestInventoryUpdate()
    {
        // With no settings or a blank bucket ID nothing is queued and nothing is logged.
        if (ccmSettings == null || StringUtils.isBlank(ccmSettings.getBucketId()))
        {
            return;
        }
        ThreadPool.submit(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                // Each run opens a new connection on the outer object, so it uses the settings in
                // effect when the task runs, not when it was queued.
                CloudContentManager connection = new CloudContentManager(CloudDistributionPoint.this, new CcmClientFactory());
                List<CloudDistributionPointFileInfo> files = connection.getDirectoryListing();
                // A null listing stops the run before saving, so the stored inventory stays as it
                // was and no post-inventory tasks run.
                if (files == null)
                {
                    jamfLog.warn("Unable to take the file inventory of cloud distribution point " + id);
                    return;
                }
                // id is read when the task runs, so calling setID between queueing and running
                // changes which point the inventory is stored under.
                CloudDistributionPointHelper.saveInventory(id, files);
                // Runs only after the inventory has been stored.
                connection.performPostInventoryTasks();
            }
        });
    }
}
