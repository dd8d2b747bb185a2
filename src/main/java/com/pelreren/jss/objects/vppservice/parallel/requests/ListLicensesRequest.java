/*
 * Asks for the licence list, answered as ListLicensesResponse and sent to the ListLicenses entry
 * of the service directory. Tokens and batching come from ParallelizableRequest.
 */
package com.pelreren.jss.objects.vppservice.parallel.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableRequest;
import com.pelreren.jss.objects.vppservice.parallel.responses.ListLicensesResponse;

/**
 * Lists the licences of a VPP account (getLicensesSrv), optionally only those of one app and only
 * the assigned ones.
 */
public class ListLicensesRequest extends ParallelizableRequest<ListLicensesResponse>
{
    /**
     * Boxed, so an unset value stays null. The setters take primitives, so once set a value cannot
     * be cleared. The Gson copy in ParallelizableRequestFactory carries both fields into every
     * batch request.
     */
    private Long adamId;
    private Boolean assignedOnly;

    public Long getAdamId()
    {
        return adamId;
    }

    public void setAdamId(long adamId)
    {
        this.adamId = adamId;
    }

    public void setAssignedOnly(boolean assignedOnly)
    {
        this.assignedOnly = assignedOnly;
    }

    @Override
    protected ListLicensesResponse createResponse(String responseContents)
    {
        return createResponse(responseContents, ListLicensesResponse.class);
    }

    @Override
    public VppServiceConnection.VppServices getService()
    {
        return VppServiceConnection.VppServices.ListLicenses;
    }
}
