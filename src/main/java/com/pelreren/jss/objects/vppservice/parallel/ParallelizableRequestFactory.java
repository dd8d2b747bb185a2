package com.pelreren.jss.objects.vppservice.parallel;

import com.google.gson.Gson;

/**
 * Builds the request for one later batch: a copy of the first request with the batch token and the
 * batch index set.
 */
public class ParallelizableRequestFactory<T extends ParallelizableResponse>
{
    private static final Gson GSON = new Gson();

    @SuppressWarnings("unchecked")
    public ParallelizableRequest<T> createBatchRequest(ParallelizableRequest<T> first, String batchToken, Integer index)
    {
        // A Gson round trip makes a separate copy, so batch requests share no state with the
        // first. Only fields Gson serializes are carried over; transient fields are not.
        ParallelizableRequest<T> copy = GSON.fromJson(GSON.toJson(first), first.getClass());
        copy.setBatchToken(batchToken);
        // A null index asks for the batch by token alone.
        copy.setOverrideIndex(index);
        return copy;
    }
}
