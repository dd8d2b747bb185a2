package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * An answer that comes in batches: the first names the batch token and the number of batches, and
 * the last carries the since-modified token for the next delta request.
 */
public abstract class ParallelizableResponse extends VppServiceResponse
{
    private String batchToken;
    private String sinceModifiedToken;
    private Integer totalBatchCount;

    public String getBatchToken()
    {
        // Null once no further batch remains.
        return batchToken;
    }

    public String getSinceModifiedToken()
    {
        // Read from the last batch, for the next delta request.
        return sinceModifiedToken;
    }

    public Integer getTotalBatchCount()
    {
        // Null when the service names no count; ParallelRequestHelper then follows the tokens one
        // by one.
        return totalBatchCount;
    }
}
