/*
 * Request object for the licence-management call on one app (adamIdStr). The caller fills the
 * token, the app, the pricing parameter and any of four lists: serial numbers to associate or
 * disassociate, client user ids to associate and licence ids to disassociate. The request is then
 * tied to the ManageLicenses service, and the reply is turned into a
 * ManageLicensesByAdamIdResponse through the inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse;

import java.util.List;

/**
 * Assigns licences of one app to devices or users, or takes them back, in one batch.
 */
public class ManageLicensesByAdamIdRequest extends VppServiceRequest<ManageLicensesByAdamIdResponse>
{
    private String sToken;
    private String adamIdStr;
    private String pricingParam;
    /**
     * A Boolean wrapper, so it is null until setNotifyDisassociation is called, which keeps "not
     * given" apart from false.
     */
    private Boolean notifyDisassociation;
    /**
     * Each list setter stores the caller's list itself, not a copy, so later changes the caller
     * makes to that list show up in this request.
     */
    private List<String> associateSerialNumbers;
    private List<String> disassociateSerialNumbers;
    private List<String> associateClientUserIdStrs;
    /**
     * The only list keyed by licence id; the other three are keyed by device serial number or
     * client user id.
     */
    private List<String> disassociateLicenseIdStrs;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setAdamIdStr(String adamIdStr)
    {
        this.adamIdStr = adamIdStr;
    }

    public void setPricingParam(String pricingParam)
    {
        this.pricingParam = pricingParam;
    }

    public void setNotifyDisassociation(boolean notifyDisassociation)
    {
        this.notifyDisassociation = notifyDisassociation;
    }

    public void setAssociateSerialNumbers(List<String> associateSerialNumbers)
    {
        this.associateSerialNumbers = associateSerialNumbers;
    }

    public void setDisassociateSerialNumbers(List<String> disassociateSerialNumbers)
    {
        this.disassociateSerialNumbers = disassociateSerialNumbers;
    }

    public void setAssociateClientUserIdStrs(List<String> associateClientUserIdStrs)
    {
        this.associateClientUserIdStrs = associateClientUserIdStrs;
    }

    public void setDisassociateLicenseIdStrs(List<String> disassociateLicenseIdStrs)
    {
        this.disassociateLicenseIdStrs = disassociateLicenseIdStrs;
    }

    @Override
    protected ManageLicensesByAdamIdResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, ManageLicensesByAdamIdResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        // The enum constant is ManageLicenses, not ManageLicensesByAdamId, so any search for this
        // service by name has to use that spelling.
        return VppServiceConnection.VppServices.ManageLicenses;
    }
}
