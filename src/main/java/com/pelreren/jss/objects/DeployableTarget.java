package com.pelreren.jss.objects;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;

/**
 * The device and user whose scope membership is asked; the setters return this for chaining.
 */
public class DeployableTarget
{
    private MobileDevice mobileDevice;
    private User user;

    public MobileDevice getMobileDevice()
    {
        return mobileDevice;
    }

    /**
     * Either part may be left null, since nothing here requires both to be set before the target
     * is used.
     */
    public DeployableTarget setMobileDevice(MobileDevice mobileDevice)
    {
        this.mobileDevice = mobileDevice;
        return this;
    }

    public User getUser()
    {
        return user;
    }

    public DeployableTarget setUser(User user)
    {
        this.user = user;
        return this;
    }
}
