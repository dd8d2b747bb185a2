/*
 * Request object for the service-directory call. It overrides the inherited body to send none,
 * names the ListServices service, and parses the reply with ListServicesResponse's own fromJson
 * instead of the generic helper.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;

/**
 * Reads the service directory (VPPServiceConfigSrv) with a plain GET.
 */
public class ListServicesRequest extends VppServiceRequest<ListServicesResponse>
{
    @Override
    protected String getContents()
    {
        // Null stands for "no body", which is what makes this call a bare GET.
        return null;
    }

    @Override
    protected ListServicesResponse createResponse(String responseContents)
    {
        // Uses the response type's own parser rather than the two-argument createResponse that the
        // other requests use.
        return ListServicesResponse.fromJson(responseContents);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.ListServices;
    }
}
