package com.pelreren.jss.objects.mobiledevice;

/**
 * An eBook queued for, or failed on, a device.
 */
public class InstalledEBook
{
    /**
     * Stays -1 unless set.
     */
    private int id = -1;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
