package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A connection to the cloud service behind a cloud distribution point: setting it up, listing,
 * uploading and deleting its files.
 */
public abstract class CloudDistributionPointConnection
{
    /** Sets up the service side (bucket, credentials) for the distribution point. */
    public abstract boolean initialize();

    public abstract boolean testConnection();

    /** The files held, or null when they cannot be listed. */
    public abstract List<CloudDistributionPointFileInfo> getDirectoryListing();

    public abstract CloudDistributionPointFileInfo getFileInfo(String filename);

    /** Starts the upload in the background; true once it is submitted. */
    public abstract boolean uploadFileAsync(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor);

    /** Uploads on this thread; true when the whole file was transferred. */
    public abstract boolean uploadFileSynchronous(String fileName, long fileSize, InputStream inputStream, Uploadable pkg, FileSavedNotifiable monitor);

    public abstract boolean cancelUpload(String filename);

    public abstract boolean completeUpload(String filename);

    public abstract List<CloudDistributionUpload> getInProgressUploads();

    /** The URL files are downloaded from. */
    public abstract String getCdnURL();

    public abstract String getTypeDisplay();

    public abstract boolean deleteFile(String filename);

    public abstract CloudDistributionPoint getCloudDistributionPoint();

    /** Query parameters a client adds to the download URL of a file. */
    protected abstract Map<String, String> getParameters(DeployableFile obj);

    /** Runs after the distribution point's file inventory was taken. */
    public abstract void performPostInventoryTasks();
}
