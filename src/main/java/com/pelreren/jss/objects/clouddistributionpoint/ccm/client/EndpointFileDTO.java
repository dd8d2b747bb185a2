package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import org.joda.time.DateTime;

/**
 * A file of a bucket as the Cloud Content Manager lists it; lastModified is in epoch
 * milliseconds.
 */
public class EndpointFileDTO
{
    private String filename;
    private long size;
    /**
     * Boxed, so a missing value stays null instead of reading as 0, the epoch start.
     */
    private Long lastModified;
    private String status;
    /**
     * Kept as the service sends it. CloudDistributionPointFileInfo holds it as checkSum.
     */
    private String md5;

    public String getFilename()
    {
        return filename;
    }

    public long getSize()
    {
        return size;
    }

    /** Null when the service reports no time. */
    public DateTime getLastModified()
    {
        return lastModified == null ? null : new DateTime(lastModified.longValue());
    }

    public String getStatus()
    {
        return status;
    }

    public String getMd5()
    {
        return md5;
    }
}
