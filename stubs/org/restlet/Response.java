/*
 * Stands in for Restlet's org.restlet.Response (the Restlet framework is not served by any
 * registry here): the status and body answered, and attributes that the authentication step
 * leaves for the router (the authenticated account under "user").
 */
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class Response
{
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private Status status = Status.SUCCESS_OK;
    private Representation entity;

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public Representation getEntity()
    {
        return entity;
    }

    public void setEntity(Representation entity)
    {
        this.entity = entity;
    }
}
