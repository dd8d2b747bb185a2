package com.pelreren.jss.edu;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * Tells which education profile a device has.
 */
public interface EducationLookupService
{
    /** The hash of the education payload the device has installed, or null. */
    String lookupHashForDevice(MobileDevice device);
}
