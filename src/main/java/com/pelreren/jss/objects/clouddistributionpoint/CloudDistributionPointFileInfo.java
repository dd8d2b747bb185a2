package com.pelreren.jss.objects.clouddistributionpoint;

/**
 * A file held by a cloud distribution point, as its listing reports it.
 */
public class CloudDistributionPointFileInfo
{
    /**
     * Fields match the columns of cloud_distribution_point_files that
     * CloudDistributionPointHelper.saveInventory writes, one row per file.
     */
    private String filename;
    private long size;
    private long lastModifiedEpoch;
    private String status;
    /**
     * Kept as reported by the listing. saveInventory writes it to the checksum column.
     */
    private String checkSum;

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getLastModifiedEpoch()
    {
        return lastModifiedEpoch;
    }

    public void setLastModifiedEpoch(long lastModifiedEpoch)
    {
        this.lastModifiedEpoch = lastModifiedEpoch;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCheckSum()
    {
        return checkSum;
    }

    public void setCheckSum(String checkSum)
    {
        this.checkSum = checkSum;
    }
}
