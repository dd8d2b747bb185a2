/*
 * Immutable pair tying one Apple licence ID to the VPP user account that holds it; both values are
 * fixed at construction and are only read back through the getters.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;

/**
 * A licence (Apple licence ID) held by a VPP user.
 */
public class LicenseAssignment
{
    private final VPPUserAccount user;
    private final long licenseId;

    public LicenseAssignment(VPPUserAccount user, long licenseId)
    {
        this.user = user;
        this.licenseId = licenseId;
    }

    public VPPUserAccount getUser()
    {
        return user;
    }

    public long getLicenseId()
    {
        return licenseId;
    }
}
