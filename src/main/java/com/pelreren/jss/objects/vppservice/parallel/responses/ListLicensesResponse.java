/*
 * One batch of a licence list answer: its licences plus the inherited batch tokens and status
 * fields.
 */
package com.pelreren.jss.objects.vppservice.parallel.responses;

import com.pelreren.jss.objects.vppservice.beans.License;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableResponse;

import java.util.List;

public class ListLicensesResponse extends ParallelizableResponse
{
    private List<License> licenses;

    public List<License> getLicenses()
    {
        return licenses;
    }
}
