/*
 * Request object for the get-user-info call. It holds the service token and the identifiers of the
 * user to look up, names the GetUserInfo service, and builds a GetUserInfoResponse from the reply
 * text through the inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.GetUserInfoResponse;

/**
 * Reads one VPP user, with the licences assigned to it, by Apple user ID or client user ID.
 */
public class GetUserInfoRequest extends VppServiceRequest<GetUserInfoResponse>
{
    private String sToken;
    /**
     * One of two ways to name the user, beside clientUserIdStr; neither setter clears the other,
     * so both can be set at once.
     */
    private String userId;
    private String clientUserIdStr;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setClientUserIdStr(String clientUserIdStr)
    {
        this.clientUserIdStr = clientUserIdStr;
    }

    @Override
    protected GetUserInfoResponse createResponse(String responseContents)
    {
        // Passes the response class so the inherited helper builds a GetUserInfoResponse.
        return createResponse(responseContents, GetUserInfoResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.GetUserInfo;
    }
}
