/*
 * Copies the fields of a License reported by the VPP service onto a new VPPAssociatedLicense;
 * apply only calls transform, so Transformer and Guava Function callers get the same mapping.
 */
package com.pelreren.jss.objects.vppservice;

import com.google.common.base.Function;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.utils.Transformer;

/**
 * Turns a licence reported by the VPP service into a licence to store; the admin account is set by
 * the caller.
 */
public class VppLicenseToVPPAssociatedLicenseTransformer implements Transformer<License, VPPAssociatedLicense>, Function<License, VPPAssociatedLicense>
{
    @Override
    public VPPAssociatedLicense transform(License l)
    {
        VPPAssociatedLicense val = new VPPAssociatedLicense();
        val.setAppleLicenseID(l.getLicenseId());
        val.setAdamID(l.getAdamId());
        val.setProductTypeID(l.getProductTypeId());
        // A missing product type name, pricing parameter or serial number becomes an empty string,
        // so the stored licence holds no null for these three.
        val.setProductTypeName(l.getProductTypeName() == null ? "" : l.getProductTypeName());
        val.setPriceParameter(l.getPricingParam() == null ? "" : l.getPricingParam());
        // The flag is inverted. An irrevocable licence is stored as not revokable, and a missing
        // flag (read as false) is stored as revokable.
        val.setRevokable(!l.isIrrevocable());
        val.setStatus(VPPAssociatedLicense.LicenseStatus.fromString(l.getStatus()));
        val.setVppUserAccountID(l.getUserId());
        val.setSerialNumber(l.getSerialNumber() == null ? "" : l.getSerialNumber());
        return val;
    }

    @Override
    public VPPAssociatedLicense apply(License l)
    {
        return transform(l);
    }
}
