/*
 * Request object for the client-config call. It holds the service token and an optional client
 * context, names the ClientConfig service for the connection to dispatch on, and turns the reply
 * text into a ClientConfigResponse through the inherited helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ClientConfigResponse;

/**
 * Reads the client context stored with the service token, or sets it when clientContext is given.
 */
public class ClientConfigRequest extends VppServiceRequest<ClientConfigResponse>
{
    private String sToken;
    /**
     * Stays null until setClientContext is called, which is the case that reads the stored context
     * instead of setting it.
     */
    private String clientContext;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public void setClientContext(String clientContext)
    {
        this.clientContext = clientContext;
    }

    @Override
    protected ClientConfigResponse createResponse(String responseContents)
    {
        // Passes the response class so the inherited two-argument helper builds a
        // ClientConfigResponse.
        return createResponse(responseContents, ClientConfigResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.ClientConfig;
    }
}
