package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceRequest;

/**
 * A request whose answer comes in batches; a later batch is asked for with the batch token and,
 * to fetch batches side by side, the batch's index (overrideIndex, counted from 1).
 */
public abstract class ParallelizableRequest<T extends ParallelizableResponse> extends VppServiceRequest<T>
{
    private String sToken;
    /**
     * Set only on batch requests after the first.
     */
    private String batchToken;
    private String sinceModifiedToken;
    /**
     * Null on the first request and when following tokens one by one. Otherwise it is the index
     * counted from 1.
     */
    private Integer overrideIndex;

    public void setsToken(String sToken)
    {
        this.sToken = sToken;
    }

    public String getBatchToken()
    {
        return batchToken;
    }

    public void setBatchToken(String batchToken)
    {
        this.batchToken = batchToken;
    }

    public void setSinceModifiedToken(String sinceModifiedToken)
    {
        this.sinceModifiedToken = sinceModifiedToken;
    }

    public void setOverrideIndex(Integer overrideIndex)
    {
        this.overrideIndex = overrideIndex;
    }
}
