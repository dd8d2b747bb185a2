/*
 * Request object for the list-assets call. It holds the service token and the licence-count flag,
 * names the ListAssets service, and builds a ListAssetsResponse from the reply text through the
 * inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ListAssetsResponse;

/**
 * Lists the apps and books of the VPP account, with their licence counts when asked.
 */
public class ListAssetsRequest extends VppServiceRequest<ListAssetsResponse>
{
    private String sToken;
    /**
     * A Boolean wrapper, so it stays null until the setter is called; "not given" can therefore be
     * told apart from an explicit false.
     */
    private Boolean includeLicenseCounts;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setIncludeLicenseCounts(boolean includeLicenseCounts)
    {
        this.includeLicenseCounts = includeLicenseCounts;
    }

    @Override
    protected ListAssetsResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, ListAssetsResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.ListAssets;
    }
}
