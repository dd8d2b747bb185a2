/*
 * Manages uploads, listings, deletions and access tokens for one cloud distribution point backed
 * by a CCM service, through a CcmClient made at construction from the point's stored settings.
 * initialize and renewTokens get a bucket id and tokens from the service and write them back into
 * the point's settings, which the URL and download-parameter methods then read. Uploads run as
 * PriorityRunnable tasks, on the thread pool or on the caller's thread, that send the stream in
 * parts of at most 1,048,576 bytes, with retry and backoff for each part. Each upload is tracked
 * in a concurrent map keyed by file name until completeUpload or cancelUpload removes it.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointFileInfo;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionUpload;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.AccessTokenDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.AccessTokenType;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.BucketDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClient;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactory;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.DataUsageDTO;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.EndpointFileDTO;
import com.pelreren.jss.objects.downloadablefile.FileSavedNotifiable;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Cloud Content Manager connection object.
 *
 */
public class CloudContentManager extends CloudDistributionPointConnection {

    private static final Logger jamfLog = Logger.getLogger(CloudContentManager.class);
    /**
     * Part size for uploads, and also the size of the buffer each upload task allocates.
     */
    private static final int MAX_UPLOAD_BYTES = 1024 * 1024;

    private CloudDistributionPoint cloudDistributionPoint;
    /**
     * A second upload under the same file name replaces the earlier entry. Upload tasks read this
     * field when they run, so a map swapped in by setCurrentUploads is the one they use.
     */
    private ConcurrentHashMap<String, CCMUpload> currentUploads = null;
    private CcmClientFactory clientFactory;
    /**
     * Stays null when the point or its CCM settings are null; initialize, testConnection and
     * isJSSValidForCCM then return false.
     */
    private CcmClient client;

    /**
     * Constructor.
     * @param cloudDistributionPoint settings
     * @param ccmClientFactory factory
     */
    public CloudContentManager(CloudDistributionPoint cloudDistributionPoint, CcmClientFactory ccmClientFactory) {
        clientFactory = ccmClientFactory;
        this.cloudDistributionPoint = cloudDistributionPoint;
        currentUploads = new ConcurrentHashMap<>();
        initClient();
    }

    /**
     * This method overrides the class variable and sets it to
     * a new one provided by the caller.
     *
     */
    public void setCurrentUploads(ConcurrentHashMap<String, CCMUpload> currentUploads) {
        // Only the field is swapped; entries in the previous map are not carried over, so uploads
        // tracked there can no longer be cancelled or completed through this object.
        this.currentUploads = currentUploads;
    }

    private void initClient() {
        if (cloudDistributionPoint != null) {
            CcmSettings settings = cloudDistributionPoint.getCcmSettings();

            if (settings != null) {
                // A client holding the bucket and all three tokens is built only when all four
                // values are non-blank; otherwise a client is made from the URL alone.
                if (StringUtils.isNotBlank(settings.getBucketId())
                        && StringUtils.isNotBlank(settings.getReadToken())
                        && StringUtils.isNotBlank(settings.getReadWriteToken())
                        && StringUtils.isNotBlank(settings.getRenewToken())) {

                    client = clientFactory.getClient(settings.getCcmUrl(), settings.getBucketId(),
                            settings.getReadToken(), settings.getReadWriteToken(), settings.getRenewToken());
                } else {
                    client = clientFactory.getClient(settings.getCcmUrl());
                }
            }
        }
    }

    /**
     * Container class for in-progress uploads.
     */
    public static class CCMUpload implements CloudDistributionUpload {

        private String fileName = null;
        private Future future = null;
        private double progress = 0;

        /**
         * Constructor.
         * @param fileName of the file to upload
         * @param future the future for the upload.
         */
        public CCMUpload(String fileName, Future future) {
            this.fileName = fileName;
            this.future = future;
        }

        @Override
        public int getId() {
            // These uploads have no numeric id, so -1 is returned for every one.
            return -1;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public double getProgress() {
            return progress;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        @Override
        public boolean completeUpload() {
            // Always succeeds; the outer completeUpload removes the map entry and requests the
            // inventory update.
            return true;
        }

        @Override
        public boolean cancelUpload() {
            // With no future, as for synchronous uploads, cancelling reports true. Otherwise
            // cancel(true) interrupts a running task and returns false if the task had already
            // finished or been cancelled.
            boolean output = true;
            if (future != null) {
                output = future.cancel(true);
            }
            return output;
        }
    }

    @Override
    public boolean initialize() {
        // A point that already has a bucket id reinitializes that bucket with the activation code
        // to get fresh tokens. One without a bucket id asks the service to create a bucket for its
        // endpoint id, then stores the returned bucket id and tokens. Either failure returns false
        // before the settings are changed; on success the changed settings are written back to the
        // point.
        if (client != null && cloudDistributionPoint != null) {
            CcmSettings settings = cloudDistributionPoint.getCcmSettings();
            ActivationCode activationCode = ActivationCodeHelper.getActivationCode();
            if (StringUtils.isNotBlank(settings.getBucketId())) {
                client.setBucketId(settings.getBucketId());
                List<AccessTokenDTO> tokens = client.reinitializeBucket(activationCode.getActivationCode());
                if (tokens == null) {
                    return false;
                }
                updateTokens(settings, tokens);
            } else {
                BucketDTO bucket = client.initializeBucket(settings.getEndpointId(), activationCode.getActivationCode());
                if (bucket == null) {
                    return false;
                }
                settings.setBucketId(bucket.getBucketId());
                updateTokens(settings, bucket.getTokens());
            }

            cloudDistributionPoint.setCcmSettings(settings);
            return true;
        }

        return false;
    }

    /**
     * Tokens are matched by type: READ stores only the token, while READWRITE and RENEW also store
     * their expiry. Other types are ignored, and if a type appears twice the later entry wins.
     */
    private void updateTokens(CcmSettings settings, List<AccessTokenDTO> tokens) {
        for (AccessTokenDTO token : tokens) {
            if (token.getType() == AccessTokenType.READ) {
                settings.setReadToken(token.getToken());
            }
            if (token.getType() == AccessTokenType.READWRITE) {
                settings.setReadWriteToken(token.getToken());
                settings.setReadWriteTokensExpires(token.getExpires());
            }
            if (token.getType() == AccessTokenType.RENEW) {
                settings.setRenewToken(token.getToken());
                settings.setRenewTokenExpires(token.getExpires());
            }
        }
    }

    @Override
    public boolean testConnection() {
        if (client != null && cloudDistributionPoint != null) {
            // The checks short-circuit in order, so a failed read-token check skips the rest. The
            // last step needs only a non-null file listing, so an empty bucket still passes.
            return client.validateReadToken()
                && client.validateReadWriteToken()
                && client.validateRenewToken()
                && client.getAllFiles() != null;
        }
        return false;
    }

    @Override
    public List<CloudDistributionPointFileInfo> getDirectoryListing() {
        List<EndpointFileDTO> files = client.getAllFiles();
        // A null listing from the client is passed on as null, which callers can tell apart from
        // an empty list for a bucket with no files.
        if (files != null) {
            List<CloudDistributionPointFileInfo> retFiles = new ArrayList<>();
            for (EndpointFileDTO file : files) {
                CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
                fileInfo.setFilename(file.getFilename());
                fileInfo.setSize(file.getSize());
                // A missing last-modified time becomes epoch 0.
                fileInfo.setLastModifiedEpoch(file.getLastModified() == null ? 0 : file.getLastModified().getMillis());
                fileInfo.setStatus(file.getStatus());
                fileInfo.setCheckSum(file.getMd5());

                retFiles.add(fileInfo);
            }

            return retFiles;
        }

        return null;
    }

    @Override
    public CloudDistributionPointFileInfo getFileInfo(String filename) {
        // Returns null when the client has no info for the name; otherwise the fields are mapped
        // as in getDirectoryListing.
        EndpointFileDTO file = client.getFileInfo(filename);
        if (file == null) {
            return null;
        }

        CloudDistributionPointFileInfo fileInfo = new CloudDistributionPointFileInfo();
        fileInfo.setFilename(file.getFilename());
        fileInfo.setSize(file.getSize());
        fileInfo.setLastModifiedEpoch(file.getLastModified() == null ? 0 : file.getLastModified().getMillis());
        fileInfo.setStatus(file.getStatus());
        fileInfo.setCheckSum(file.getMd5());
        return fileInfo;
    }

    private PriorityRunnable getPriorityRunnable(@Nonnull final String fileName,
                                                 final long fileSize,
                                                 @Nonnull final InputStream inputStream,
                                                 @Nonnull final Uploadable pkg,
                                                 @Nonnull final FileSavedNotifiable monitor) {
        // The task records a cloud upload status with the current time passed twice and 0, and
        // resets the package's transfer state. It then sends the stream part by part, updating the
        // package percentage, the monitor's byte count and the tracked upload's progress after
        // each part.
        return new PriorityRunnable() {
            @Override
            public void run() {
                long time = new Date().getTime();
                CloudDistributionPoint.CloudUploadStatus cus = new CloudDistributionPoint.CloudUploadStatus(
                        cloudDistributionPoint.getID(),
                        fileName,
                        time,
                        time,
                        0);

                CloudDistributionPointHelper.createCloudUploadStatus(cus);

                pkg.setCloudTransferComplete(false);
                pkg.setCloudTransferPercentComplete(0);
                pkg.setFileName(fileName);

                // we need to tell the progress monitor how much we have uploaded so that it can
                // populate the UI with an upload status/bar
                monitor.bytesSaved(0);

                //get the total chunks
                long chunks = (fileSize - 1) / MAX_UPLOAD_BYTES + 1;
                long chunk = 0;
                int size = 0;
                byte[] buffer = new byte[MAX_UPLOAD_BYTES];
                long bytesUploaded = 0;
                EndpointFileDTO endpointFileDTO = null;
                // Looked up when the task starts, so the caller must insert the entry before
                // running or submitting the task.
                CCMUpload upload = currentUploads.get(fileName);

                BufferedInputStream bi = new BufferedInputStream(inputStream);

                while (chunk < chunks) {
                    try {
                        // Checked before each part. When the pool says to stop, the task returns
                        // at once, without notifying the monitor or removing the map entry.
                        if (ThreadPool.shouldContinue()) {
                            // For the last part, fillBuffer may return fewer bytes than the buffer
                            // holds; size tells uploadFilePart how many bytes to send.
                            size = fillBuffer(bi, buffer);
                            bytesUploaded += size;
                            endpointFileDTO = uploadFilePart(client, chunks, chunk, buffer, size, fileName);

                            // Fraction of the declared size sent so far. After the first part of a
                            // 2,500,000-byte file it is 1,048,576 / 2,500,000 ≈ 0.419, so the
                            // package shows 41 percent.
                            double percentComplete = (double) bytesUploaded / fileSize;

                            pkg.setCloudTransferPercentComplete((int) (100.0 * percentComplete));
                            monitor.bytesSaved(bytesUploaded);
                            upload.setProgress(percentComplete);
                            chunk++;

                        } else {
                            return;
                        }
                    } catch (IOException e) {
                        jamfLog.warn("Error during upload of file " + fileName + " to CCM", e);
                        pkg.setCloudException(e.getMessage());
                        monitor.fileSaveFailed(e, null);
                        // A part that still fails after its retries ends the whole upload: the
                        // monitor is told of the failure, and the tracked entry is cancelled and
                        // removed.
                        cancelUpload(fileName);
                        return;
                    }
                }

                // successful upload!  set our data, notify the monitor/progress bar, clean up
                if (endpointFileDTO != null && bytesUploaded == fileSize) {
                    pkg.setCloudTransferComplete(true);
                    monitor.fileSaved(null);
                    completeUpload(fileName);
                } else {
                    // we didn't throw an exception, but something went very wrong.
                    monitor.fileSaveFailed(null, null);
                    cancelUpload(fileName);
                }
            }
        };
    }

    /**
     * Sends one part, retrying on IOException up to the retry knob's count of extra attempts with
     * exponential backoff, and rethrows the last IOException once the retries run out.
     */
    private static EndpointFileDTO uploadFilePart(CcmClient ccmClient, long chunks, long chunk,
                                                  byte[] buffer, int size,
                                                  String fileName) throws IOException {
        EndpointFileDTO dto = null;
        boolean keepGoing;

        int retryLimit = Knobs.getIntegerValue(SettingsKeys.JCDS_MAX_ERROR_RETRY, 10);
        int attempts = 0;

        do {
            // A fresh stream over the same buffer slice is made for each attempt, so every retry
            // starts again from the first byte of the part.
            InputStream inputStream = new ByteArrayInputStream(buffer, 0, size);
            try {
                dto = ccmClient.uploadFilePart(fileName, inputStream, size, chunk, chunks);
                keepGoing = false;

            } catch (IOException e) {
                // With the default limit of 10, a part is tried 11 times: attempts reaches 10
                // after the tenth failure, and the eleventh failure is rethrown.
                if (attempts >= retryLimit) {
                    throw e;
                }

                ++attempts;
                // The wait doubles from 200 ms after the first failure (2^1 × 100) to 6,400 ms at
                // the sixth (2^6 × 100), and stays at 6,400 ms after that.
                long sleepTime = (long)(Math.pow(2.0, Math.min(attempts, 6)) * 100.0); 

                jamfLog.debug(String.format("Error uploading file chunk to JCDS, retry attempt %d/%d in %d ms...", attempts, retryLimit, sleepTime), e);
                keepGoing = true;

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored and the failure is passed to the caller,
                    // which stops the upload.
                    Thread.currentThread().interrupt();
                    throw new IOException("Upload of file chunk interrupted", e1);
                }
            }
        }
        while (keepGoing);

        return dto;
    }

    /**
     * Reads until the buffer is full, the stream ends, or 100 reads in a row return no bytes; any
     * read that returns data resets that counter. Returns the number of bytes stored, which is 0
     * for a stream already at its end.
     */
    private static int fillBuffer(InputStream in, byte[] buff) throws IOException {
        int total = 0;
        int end = buff.length;
        int read = 0;
        int retryCount = 0;

        do {
            read = in.read(buff, total, end - total);
            if (read > 0) {
                retryCount = 0;
                total += read;
            }
            if (read == 0) {
                retryCount++;
            }
        } while (read != -1 && total != end && retryCount < 100);

        return total;
    }

    /**
     * Get a CCM Upload object for the associated file.
     * @param fileName of the file to upload
     * @return the upload object
     */
    private CCMUpload getCCMUpload(String fileName) {
        return getCCMUpload(fileName, null);
    }

    /**
     * Get a CCM Upload object for the associated file.
     * @param fileName of the file to upload
     * @param future of the associated upload
     * @return the upload object
     */
    private CCMUpload getCCMUpload(String fileName, Future future) {
        // Each call makes a new tracker at zero progress, and the caller's map put replaces any
        // tracker already stored under that file name.
        CCMUpload output = new CCMUpload(fileName, future);
        output.setProgress(0);
        return output;
    }

    /**
     * Upload a file to cloud.
     *
     * @param fileName    the name of the file
     * @param fileSize    the size of the file
     * @param inputStream the contents of the file
     * @return true once the upload has been submitted
     */
    @Override
    public boolean uploadFileAsync(@Nonnull String fileName,
                                   long fileSize, @Nonnull InputStream inputStream,
                                   @Nonnull Uploadable pkg, @Nonnull final FileSavedNotifiable monitor) {
        PriorityRunnable r = getPriorityRunnable(fileName, fileSize, inputStream, pkg, monitor);

        // The entry is added before the task is submitted, so the task finds it when it starts.
        CCMUpload upload = getCCMUpload(fileName);
        currentUploads.put(fileName, upload);
        Future future = ThreadPool.submit(r);
        // The future is attached after submission so that cancelUpload can interrupt the running
        // task through it; the method reports true whatever the task later does.
        upload.future = future;
        return true;
    }

    /**
     * Upload a file to cloud.
     *
     * @param fileName    the name of the file
     * @param fileSize    the size of the file
     * @param inputStream the contents of the file
     * @return whether the cloud transfer completed
     */
    @Override
    public boolean uploadFileSynchronous(@Nonnull String fileName,
                                         long fileSize, @Nonnull InputStream inputStream,
                                         @Nonnull Uploadable pkg, @Nonnull final FileSavedNotifiable monitor) {
        PriorityRunnable r = getPriorityRunnable(fileName, fileSize, inputStream, pkg, monitor);
        // The synchronous path tracks the upload without a future, so cancelling it removes the
        // entry but does not stop the calling thread.
        currentUploads.put(fileName, getCCMUpload(fileName));
        r.run();
        // The task sets this flag to true only on its success path, so the result shows whether
        // every part was sent and the byte count matched.
        return pkg.isCloudTransferComplete();
    }

    @Override
    public boolean cancelUpload(String filename) {
        // Returns false when no upload is tracked under the name; otherwise it returns the
        // tracker's cancel result and removes the entry.
        boolean result = false;
        CCMUpload upload = currentUploads.get(filename);
        if (upload != null) {
            result = upload.cancelUpload();
            currentUploads.remove(filename);
        }

        jamfLog.debug("CCM upload cancelled");
        return result;
    }

    @Override
    public boolean completeUpload(String filename) {
        boolean result = false;
        CCMUpload upload = currentUploads.get(filename);
        if (upload != null) {
            result = upload.completeUpload();
            currentUploads.remove(filename);
        }
        CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();

        jamfLog.debug("CCM upload completed");
        return result;
    }

    @Override
    public String getCdnURL() {
        // The result is the CCM URL, then /download/, then the bucket id, so it depends on a
        // bucket id having been stored by initialize.
        return cloudDistributionPoint.getCcmSettings().getCcmUrl()
                + "/download/"
                + cloudDistributionPoint.getCcmSettings().getBucketId();
    }

    @Override
    public String getTypeDisplay() {
        return null;
    }

    @Override
    public boolean deleteFile(String filename) {
        return client.deleteFile(filename);
    }

    @Override
    public CloudDistributionPoint getCloudDistributionPoint() {
        return cloudDistributionPoint;
    }

    @Override
    protected Map<String, String> getParameters(DeployableFile obj) {
        HashMap<String, String> hashMap = new HashMap<>(1);
        // Download parameters carry only the stored read token, so they reflect the token last
        // saved by initialize or renewTokens.
        String readToken = cloudDistributionPoint.getCcmSettings().getReadToken();
        hashMap.put("token", readToken);
        return hashMap;
    }

    @Override
    public List<CloudDistributionUpload> getInProgressUploads() {
        // convert CCMUploads to generic CloudDistributionUploads
        List<CloudDistributionUpload> uploads = new ArrayList();
        Iterator<Map.Entry<String, CCMUpload>> it = currentUploads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CCMUpload> e = it.next();
            uploads.add(e.getValue());
        }

        return uploads;
    }

    @Override
    public void performPostInventoryTasks() {
        // No post-inventory tasks for CCM.
    }

    /**
     * A token renewal is tried first; if the service returns no tokens, the bucket is
     * reinitialized with the activation code instead. Only when both fail are the settings left
     * unchanged and false returned.
     */
    public boolean renewTokens() {
        CcmSettings settings = cloudDistributionPoint.getCcmSettings();
        List<AccessTokenDTO> tokens = client.renewAccessTokens();
        if (tokens == null) {
            tokens = client.reinitializeBucket(ActivationCodeHelper.getActivationCode().getActivationCode());
        }

        if (tokens != null) {
            updateTokens(settings, tokens);
            cloudDistributionPoint.setCcmSettings(settings);
            return true;
        }

        return false;
    }

    /**
     * Fetches usage for two windows ending now, the last 30 days and the last year, and saves both
     * into the stats record with the current timestamp. If either request returns null, the saved
     * stats stay as they were.
     */
    public void updateUsageStats() {
        DateTime now = DateTime.now();
        DateTime month = now.minusDays(30);
        DateTime year = now.minusYears(1);

        DataUsageDTO monthData = client.getDataUsage(month, now);
        DataUsageDTO yearData = client.getDataUsage(year, now);

        if (monthData != null && yearData != null) {
            CcmStats ccmStats = CcmStatsHelper.getInstance().getCcmStats();
            ccmStats.setMonthUpCount(monthData.getUploadCount());
            ccmStats.setMonthUpBytes(monthData.getUploadSize());
            ccmStats.setMonthDownCount(monthData.getDownloadCount());
            ccmStats.setMonthDownBytes(monthData.getDownloadSize());
            ccmStats.setYearUpCount(yearData.getUploadCount());
            ccmStats.setYearUpBytes(yearData.getUploadSize());
            ccmStats.setYearDownCount(yearData.getDownloadCount());
            ccmStats.setYearDownBytes(yearData.getDownloadSize());
            ccmStats.setTimeStamp(now);

            CcmStatsHelper.getInstance().saveCcmStats(ccmStats);
        }
    }

    public boolean isJSSValidForCCM(String activationCode) {
        // The service is asked only when a client exists and the settings hold a non-blank
        // endpoint id; otherwise the answer is false.
        if (client != null && StringUtils.isNotBlank(cloudDistributionPoint.getCcmSettings().getEndpointId())) {
            return client.isCCMAllowed(activationCode);
        } else {
            return false;
        }
    }
}
