package com.pelreren.jss.edu;

import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * Builds the education profile a device should have.
 */
public interface EducationProfileFactory
{
    /** The device's education profile, or null when none is in scope for it. */
    IOSConfigurationProfile createProfile(MobileDevice device);
}
