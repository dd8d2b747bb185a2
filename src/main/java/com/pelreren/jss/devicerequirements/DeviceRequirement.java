/*
 * Decides whether mobile devices qualify for a command by device type, supervision and OS version,
 * either one device at a time or by filtering a list. The list filter runs the single-device check
 * on each entry and keeps the matches in input order.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.utils.VersionFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a mobile device must be for a command: an iOS device with at least a given OS version,
 * supervised when the command needs it.
 */
public class DeviceRequirement
{
    private final String minimumOsVersion;
    private final boolean supervisedOnly;

    public DeviceRequirement(String minimumOsVersion, boolean supervisedOnly)
    {
        this.minimumOsVersion = minimumOsVersion;
        this.supervisedOnly = supervisedOnly;
    }

    public boolean doesDeviceMeetRequirement(MobileDevice device)
    {
        // A non-iOS device fails before supervision is looked at, and supervision only matters
        // when supervisedOnly is set.
        if (!(device instanceof MobileIOSDevice) || (supervisedOnly && !device.isSupervised()))
        {
            return false;
        }
        String version = device.getOperatingSystemVersion();
        // A missing version, or one that isMacOSVersion rejects, fails the check; otherwise both
        // versions go through toNumber and the device's must be at least the minimum.
        return version != null && VersionFormatUtils.isMacOSVersion(version)
                && VersionFormatUtils.toNumber(version) >= VersionFormatUtils.toNumber(minimumOsVersion);
    }

    public List<MobileDevice> devicesMeetingRequirement(List<MobileDevice> devices)
    {
        List<MobileDevice> meeting = new ArrayList<MobileDevice>();
        for (MobileDevice device : devices)
        {
            if (doesDeviceMeetRequirement(device))
            {
                meeting.add(device);
            }
        }
        return meeting;
    }
}
