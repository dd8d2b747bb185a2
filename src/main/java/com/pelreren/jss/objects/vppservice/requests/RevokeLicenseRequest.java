/*
 * Request object for the revoke-license call. It holds the service token and the numeric licence
 * id, names the RevokeLicense service, and builds a RevokeLicenseResponse from the reply text
 * through the inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RevokeLicenseResponse;

/**
 * Takes a licence back from its user (disassociateLicenseSrv).
 */
public class RevokeLicenseRequest extends VppServiceRequest<RevokeLicenseResponse>
{
    private String sToken;
    /**
     * A Long wrapper, so it is null until setLicenseId is called, even though the setter takes a
     * primitive long and can never store null.
     */
    private Long licenseId;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setLicenseId(long licenseId)
    {
        this.licenseId = licenseId;
    }

    @Override
    protected RevokeLicenseResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, RevokeLicenseResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.RevokeLicense;
    }
}
