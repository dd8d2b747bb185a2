package com.pelreren.jss.objects.clouddistributionpoint;

/**
 * An upload to a cloud distribution point still in progress.
 */
public interface CloudDistributionUpload
{
    /**
     * Unlike percent_complete in cloud_upload_status, progress is a fraction: 0.5 is half done.
     */
    int getId();

    String getFileName();

    /** Fraction done, 0 to 1. */
    double getProgress();

    boolean completeUpload();

    boolean cancelUpload();
}
