package com.pelreren.jss.edu;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the devices whose education profile must be evaluated again. A device is held once
 * however often it changes, and dropped when it is deleted. After die() nothing more is collected.
 */
public class EducationProfileMonitorImpl implements EducationProfileMonitor
{
    private static final EducationProfileMonitorImpl instance = new EducationProfileMonitorImpl();

    private final Set<Integer> pendingDevices = Collections.synchronizedSet(new LinkedHashSet<Integer>());
    private volatile boolean alive = true;

    private EducationProfileMonitorImpl()
    {
    }

    public static EducationProfileMonitor getInstance()
    {
        return instance;
    }

    @Override
    public void updateDevice(int mobileDeviceId)
    {
        if (alive)
        {
            pendingDevices.add(mobileDeviceId);
        }
    }

    @Override
    public void deleteDevice(int mobileDeviceId)
    {
        pendingDevices.remove(mobileDeviceId);
    }

    public void die()
    {
        alive = false;
        pendingDevices.clear();
    }
}
