/*
 * Request object for the register-user call. It holds the service token, email, client user id and
 * managed Apple ID, names the RegisterUser service, and builds a RegisterUserResponse through the
 * inherited helper. Separately it carries a local user id for the caller to read back once the
 * call returns.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.RegisterUserResponse;

/**
 * Registers a user with the VPP account; jssUserId, the local user, is not sent.
 */
public class RegisterUserRequest extends VppServiceRequest<RegisterUserResponse>
{
    private String sToken;
    private String email;
    private String clientUserIdStr;
    /**
     * The field is spelled managedAppleIDStr, but its setter is setManagedAppleId; code that looks
     * it up by name must use the field's spelling.
     */
    private String managedAppleIDStr;
    /**
     * Transient, so default serialization skips it. It stays -1 until setJssUserId is called, and
     * -1 therefore means that no local user was attached.
     */
    private transient int jssUserId = -1;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setClientUserIdStr(String clientUserIdStr)
    {
        this.clientUserIdStr = clientUserIdStr;
    }

    public void setManagedAppleId(String managedAppleId)
    {
        this.managedAppleIDStr = managedAppleId;
    }

    /**
     * Returns -1 unless setJssUserId has been called on this request.
     */
    public int getJssUserId()
    {
        return jssUserId;
    }

    public void setJssUserId(int jssUserId)
    {
        this.jssUserId = jssUserId;
    }

    @Override
    protected RegisterUserResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, RegisterUserResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.RegisterUser;
    }
}
