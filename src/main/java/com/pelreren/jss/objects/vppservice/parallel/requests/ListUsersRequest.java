/*
 * Asks for the VPP user list, answered as ListUsersResponse and sent to the ListVppUsers service
 * entry. Tokens and batching come from ParallelizableRequest.
 */
package com.pelreren.jss.objects.vppservice.parallel.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListUsersResponse;

/**
 * Lists the users of a VPP account (getUsersSrv); includeRetired "1" includes retired users.
 */
public class ListUsersRequest extends ParallelizableRequest<ListUsersResponse>
{
    /**
     * Stays null unless set. Batch copies made through the Gson round trip keep whatever value it
     * holds.
     */
    private String includeRetired;

    public void setIncludeRetired(String includeRetired)
    {
        this.includeRetired = includeRetired;
    }

    @Override
    protected ListUsersResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, ListUsersResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.ListVppUsers;
    }
}
