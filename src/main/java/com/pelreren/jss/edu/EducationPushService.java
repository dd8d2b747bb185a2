package com.pelreren.jss.edu;

import java.util.Set;

/**
 * Sends the education profile to devices: queued device updates are evaluated once they have
 * been quiet for the push delay, and the profile can be installed on or removed from many devices
 * at once.
 */
public interface EducationPushService
{
    /**
     * Restarts the device's quiet period; it is evaluated once no update for it has come for the
     * push delay.
     */
    void queueMobileDeviceUpdate(int mobileDeviceId);

    /** Evaluates queued device updates as they come due, until the thread is interrupted. */
    void process();

    void disableAll();

    void enableAll(Set<Integer> mobileDeviceIds);
}
