package com.pelreren.jss.objects.appletv.airplay;

/**
 * One mobile device allowed to use one Apple TV for AirPlay. An id of -1 marks a mapping that has
 * not been stored.
 */
public class AirPlayPermissionMapping
{
    /**
     * Stays -1 until the stored ID is set.
     */
    private int id = -1;
    /**
     * Both IDs are 0 until they are set.
     */
    private int mobileDeviceId;
    private int appleTVId;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getMobileDeviceId()
    {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(int mobileDeviceId)
    {
        this.mobileDeviceId = mobileDeviceId;
    }

    public int getAppleTVId()
    {
        return appleTVId;
    }

    public void setAppleTVId(int appleTVId)
    {
        this.appleTVId = appleTVId;
    }

    @Override
    public String toString()
    {
        return "AirPlayPermissionMapping[id=" + id + ", mobileDeviceId=" + mobileDeviceId + ", appleTVId=" + appleTVId + "]";
    }
}
