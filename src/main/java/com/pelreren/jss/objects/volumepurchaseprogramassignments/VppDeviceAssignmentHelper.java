/*
 * Holder for device-based VPP assignment types; its one member is an immutable value that pairs a
 * device serial number with the Apple licence ID assigned to that device.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

/**
 * Device-based VPP assignments.
 */
public class VppDeviceAssignmentHelper
{
    /**
     * Private, so no instance of the holder can be made from outside; the class is reached only
     * through its nested type.
     */
    private VppDeviceAssignmentHelper()
    {
    }

    /** A licence (Apple licence ID) assigned to a device (serial number). */
    public static class DeviceLicenseAssignment
    {
        private final String serialNumber;
        private final long licenseId;

        public DeviceLicenseAssignment(String serialNumber, long licenseId)
        {
            this.serialNumber = serialNumber;
            this.licenseId = licenseId;
        }

        public String getSerialNumber()
        {
            return serialNumber;
        }

        public long getLicenseId()
        {
            return licenseId;
        }
    }
}
