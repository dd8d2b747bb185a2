package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import org.joda.time.DateTime;

/**
 * Data usage of the bucket over the last 30 days and the last year, and when it was taken.
 */
public class CcmStats
{
    /**
     * Count fields hold numbers of transfers and Bytes fields their summed size. Up is upload and
     * Down is download.
     */
    private long monthUpCount;
    private long monthUpBytes;
    private long monthDownCount;
    private long monthDownBytes;
    /**
     * Year fields use the same split over the longer period.
     */
    private long yearUpCount;
    private long yearUpBytes;
    private long yearDownCount;
    private long yearDownBytes;
    /**
     * When the usage was taken. It is null on a fresh object, and CcmStatsHelper stores that as 0.
     */
    private DateTime timeStamp;

    public long getMonthUpCount()
    {
        return monthUpCount;
    }

    public void setMonthUpCount(long monthUpCount)
    {
        this.monthUpCount = monthUpCount;
    }

    public long getMonthUpBytes()
    {
        return monthUpBytes;
    }

    public void setMonthUpBytes(long monthUpBytes)
    {
        this.monthUpBytes = monthUpBytes;
    }

    public long getMonthDownCount()
    {
        return monthDownCount;
    }

    public void setMonthDownCount(long monthDownCount)
    {
        this.monthDownCount = monthDownCount;
    }

    public long getMonthDownBytes()
    {
        return monthDownBytes;
    }

    public void setMonthDownBytes(long monthDownBytes)
    {
        this.monthDownBytes = monthDownBytes;
    }

    public long getYearUpCount()
    {
        return yearUpCount;
    }

    public void setYearUpCount(long yearUpCount)
    {
        this.yearUpCount = yearUpCount;
    }

    public long getYearUpBytes()
    {
        return yearUpBytes;
    }

    public void setYearUpBytes(long yearUpBytes)
    {
        this.yearUpBytes = yearUpBytes;
    }

    public long getYearDownCount()
    {
        return yearDownCount;
    }

    public void setYearDownCount(long yearDownCount)
    {
        this.yearDownCount = yearDownCount;
    }

    public long getYearDownBytes()
    {
        return yearDownBytes;
    }

    public void setYearDownBytes(long yearDownBytes)
    {
        this.yearDownBytes = yearDownBytes;
    }

    public DateTime getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(DateTime timeStamp)
    {
        this.timeStamp = timeStamp;
    }
}
