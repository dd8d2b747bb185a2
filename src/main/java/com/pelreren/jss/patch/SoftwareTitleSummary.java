package com.pelreren.jss.patch;

import org.joda.time.Instant;

/**
 * A software title as the patch feed lists it: its id in the feed (name id), name, publisher,
 * latest version and when the feed last changed it (epoch milliseconds).
 */
public class SoftwareTitleSummary
{
    private String id;
    private String name;
    private String publisher;
    private String currentVersion;
    private long lastModified;

    public String getNameId()
    {
        // The feed's name id, not a database ID.
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public Instant getLastUpdated()
    {
        // Built anew on each call from the stored epoch milliseconds.
        return new Instant(lastModified);
    }

    @Override
    public String toString()
    {
        return id + " (" + name + " " + currentVersion + ", " + getLastUpdated() + ")";
    }
}
