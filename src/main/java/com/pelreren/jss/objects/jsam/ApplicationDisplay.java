/*
 * Mutable bean that a list page fills in through setters; only appName and linkUrl have getters
 * here, and every field stays at its Java default (null or false) until its setter is called.
 */
package com.pelreren.jss.objects.jsam;

import java.util.Calendar;

/**
 * One application of an infrastructure manager as the list page shows it.
 */
public class ApplicationDisplay
{
    /**
     * Only two values exist, so a display whose setStatus was never called keeps status as null.
     */
    public enum Status
    {
        ENABLED, DISABLED
    }

    private String appName;
    private String linkUrl;
    private Status status;
    private String displayName;
    private String version;
    /**
     * The Calendar is stored by reference, so later changes to the object passed to setLastCheckIn
     * also show up here.
     */
    private Calendar lastCheckIn;
    private boolean inErrorState;

    public String getAppName()
    {
        return appName;
    }

    public String getLinkUrl()
    {
        return linkUrl;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void setLinkUrl(String linkUrl)
    {
        this.linkUrl = linkUrl;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setLastCheckIn(Calendar lastCheckIn)
    {
        this.lastCheckIn = lastCheckIn;
    }

    public void setInErrorState(boolean inErrorState)
    {
        this.inErrorState = inErrorState;
    }
}
