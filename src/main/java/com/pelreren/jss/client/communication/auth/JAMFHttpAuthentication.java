package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.objects.user.Account;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the account that a client communication request authenticates as.
 */
public abstract class JAMFHttpAuthentication
{
    /**
     * The request whose credentials getUser reads. It is fixed when the object is built.
     */
    protected final HttpServletRequest request;

    protected JAMFHttpAuthentication(HttpServletRequest request)
    {
        this.request = request;
    }

    /**
     * @return the authenticated account, or null when the request carries no valid credentials
     */
    public abstract Account getUser();
}
