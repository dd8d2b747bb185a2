package com.pelreren.jss.edu;

/**
 * Told when a device's education data changes or the device goes away.
 */
public interface EducationProfileMonitor
{
    void updateDevice(int mobileDeviceId);

    void deleteDevice(int mobileDeviceId);
}
