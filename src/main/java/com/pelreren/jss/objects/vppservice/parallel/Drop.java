package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * An item of the queue that ParallelRequestHelper fills: a response pill for each answer, then
 * END once every answer has been put.
 */
public interface Drop
{
    /**
     * Consumers find the end by identity with END; it carries no response.
     */
    Drop END = new Drop()
    {
    };

    /**
     * Wraps one answer, one per batch.
     */
    class ResponsePill implements Drop
    {
        private final VppServiceResponse resp;

        public ResponsePill(VppServiceResponse resp)
        {
            this.resp = resp;
        }

        public VppServiceResponse getResp()
        {
            return resp;
        }
    }
}
