/*
 * Stands in for Restlet's org.restlet.Request (the Restlet framework is not served by any registry
 * here): the HTTP method, the caller (ClientInfo), the basic-auth credentials it sent
 * (ChallengeResponse, null when it sent none), the body, and the attributes a router fills with
 * the variables of the matched URI template.
 */
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.representation.Representation;

public class Request
{
    private final String method;
    private final ClientInfo clientInfo;
    private final ChallengeResponse challengeResponse;
    private final Representation entity;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public Request(String method, ClientInfo clientInfo, ChallengeResponse challengeResponse, Representation entity)
    {
        this.method = method;
        this.clientInfo = clientInfo;
        this.challengeResponse = challengeResponse;
        this.entity = entity;
    }

    /**
     * Gives the method as a String, where Restlet's Request gives a Method object.
     */
    public String getMethod()
    {
        return method;
    }

    public ClientInfo getClientInfo()
    {
        return clientInfo;
    }

    public ChallengeResponse getChallengeResponse()
    {
        return challengeResponse;
    }

    public Representation getEntity()
    {
        return entity;
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }
}
