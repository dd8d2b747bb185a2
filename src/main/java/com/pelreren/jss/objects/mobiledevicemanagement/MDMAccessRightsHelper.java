package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

/**
 * The access rights the server's MDM profile grants. Devices enrolled with a profile that grants
 * fewer rights can be offered an MDM profile update.
 */
public class MDMAccessRightsHelper
{
    /**
     * All rights an MDM profile can grant: profile, provisioning profile, app and settings
     * management, queries, lock, passcode removal and erase (bits 1 to 4096).
     */
    public static final int ALL_ACCESS_RIGHTS = 8191;

    /**
     * Shared by every caller; the rights value cannot change after construction.
     */
    private static final MDMAccessRights RIGHTS = new MDMAccessRights(ALL_ACCESS_RIGHTS);

    public static MDMAccessRights getMdmAccessRights()
    {
        return RIGHTS;
    }

    public static class MDMAccessRights
    {
        private final int rights;

        MDMAccessRights(int rights)
        {
            this.rights = rights;
        }

        /**
         * A device is eligible when the rights it was enrolled with lack any of these rights.
         */
        public boolean isDeviceEligibleForUpdate(MobileDevice device)
        {
            // Eligible when any required bit is missing. With 8191 required, 4095 & 8191 = 4095,
            // so the device is eligible. 8191 or 16383 gives 8191, so it is not; extra bits are
            // ignored.
            return (device.getMdmAccessRights() & rights) != rights;
        }
    }
}
