package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

/**
 * An enrollment profile for mobile devices.
 */
public class MobileDeviceEnrollmentProfile extends EnrollmentProfile
{
}
