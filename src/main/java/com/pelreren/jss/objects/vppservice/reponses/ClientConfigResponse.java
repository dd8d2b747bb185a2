/*
 * An answer carrying the client context string beside the common status and error fields.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

public class ClientConfigResponse extends VppServiceResponse
{
    private String clientContext;

    public String getClientContext()
    {
        return clientContext;
    }
}
