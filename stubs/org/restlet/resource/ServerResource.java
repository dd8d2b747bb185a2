/*
 * Stands in for Restlet's org.restlet.resource.ServerResource (the Restlet framework is not served
 * by any registry here): a resource made for one request, holding that request and its response;
 * setStatus answers a status with a description.
 */
package org.restlet.resource;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.security.Role;

public abstract class ServerResource
{
    private Request request;
    private Response response;

    public void init(Request request, Response response)
    {
        this.request = request;
        this.response = response;
    }

    public Request getRequest()
    {
        return request;
    }

    public Response getResponse()
    {
        return response;
    }

    public void setStatus(Status status, String description)
    {
        response.setStatus(new Status(status, description));
    }

    /** True when the caller's authentication gave it the named role. */
    public boolean isInRole(String roleName)
    {
        for (Role role : request.getClientInfo().getRoles())
        {
            if (role.getName().equals(roleName))
            {
                return true;
            }
        }
        return false;
    }
}
