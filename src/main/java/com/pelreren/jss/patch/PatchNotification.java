package com.pelreren.jss.patch;

/**
 * A dashboard notice that a software title has a new version (a row of patch_notifications), kept
 * until dismissed.
 */
public class PatchNotification
{
    private final int id;
    private final int softwareTitleId;
    private final String latestVersion;
    private final long publishedDate;

    /**
     * Immutable copy of one patch_notifications row: id is patch_notification_id, and
     * softwareTitleId is the title's software_title_id.
     */
    public PatchNotification(int id, int softwareTitleId, String latestVersion, long publishedDate)
    {
        this.id = id;
        this.softwareTitleId = softwareTitleId;
        this.latestVersion = latestVersion;
        this.publishedDate = publishedDate;
    }

    public int getId()
    {
        return id;
    }

    public int getSoftwareTitleId()
    {
        return softwareTitleId;
    }

    public String getLatestVersion()
    {
        return latestVersion;
    }

    /** Epoch milliseconds. */
    public long getPublishedDate()
    {
        return publishedDate;
    }
}
