package com.pelreren.jss.edu;

import java.util.Collection;

/**
 * Told when a device's education data changes or the device goes away.
 */
public interface EducationProfileMonitor
{
    /**
     * Called when the device's education data changes.
     */
    void updateDevice(int mobileDeviceId);

    void deleteDevice(int mobileDeviceId);

    /** Evaluates the devices assigned to the users again, as when a class of theirs changed. */
    void updateDevicesOfUsers(Collection<Integer> userIds);
}
