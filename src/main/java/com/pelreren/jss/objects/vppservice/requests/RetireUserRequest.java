/*
 * Request object for the retire-user call. It holds the service token and the numeric user id,
 * names the RetireUser service, and builds a RetireUserResponse from the reply text through the
 * inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RetireUserResponse;

/**
 * Retires a VPP user; the licences assigned to it are freed by the service.
 */
public class RetireUserRequest extends VppServiceRequest<RetireUserResponse>
{
    private String sToken;
    /**
     * A Long wrapper, so it is null until setUserId is called, even though the setter itself takes
     * a primitive long.
     */
    private Long userId;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    @Override
    protected RetireUserResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, RetireUserResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.RetireUser;
    }
}
