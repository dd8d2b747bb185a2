package com.pelreren.jss.objects.vppservice.retryafter;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Never waits: a 503 answer ends the request with a RetryAfterException, and while its Retry-After
 * time has not passed further requests through this strategy are refused the same way.
 */
public class NonBlockingRetryAfterStrategy extends RetryAfterStrategy
{
    /**
     * volatile so a time stored by one thread is seen by requests on others; 0 means none yet.
     */
    private volatile long retryAfter = 0;

    @Override
    public void handleExistingRetryAfterTime(long now) throws RetryAfterException
    {
        // The time is never cleared; requests pass again once now reaches it.
        if (retryAfter > now)
        {
            throw new RetryAfterException();
        }
    }

    @Override
    public boolean handle503Response(HttpMethod method, long now)
    {
        // A 503 without a readable Retry-After leaves any earlier time as it was.
        Long time = getRetryAfterTime(method, now);
        if (time != null)
        {
            retryAfter = time;
        }
        // Always false: this strategy never sends a request again.
        return false;
    }
}
