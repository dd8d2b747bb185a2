package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

/**
 * Uploads and downloads of a bucket over a period: how many and how many bytes.
 */
public class DataUsageDTO
{
    /**
     * Filled by Gson. Size fields are byte totals and Count fields are numbers of transfers. A
     * missing key stays 0.
     */
    private long uploadCount;
    private long uploadSize;
    private long downloadCount;
    private long downloadSize;

    public long getUploadCount()
    {
        return uploadCount;
    }

    public long getUploadSize()
    {
        return uploadSize;
    }

    public long getDownloadCount()
    {
        return downloadCount;
    }

    public long getDownloadSize()
    {
        return downloadSize;
    }
}
