package com.pelreren.jss.objects.vppservice.retryafter;

import com.pelreren.jss.objects.vppservice.VppServiceException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * What a VPP service connection does about a 503 Service Unavailable answer and its Retry-After
 * header: wait and send again, or give up.
 */
public abstract class RetryAfterStrategy
{
    /**
     * Called before each request is sent, with the current time; may wait for or refuse a request
     * while an earlier Retry-After time has not passed.
     */
    public abstract void handleExistingRetryAfterTime(long now) throws VppServiceException;

    /**
     * Called with a 503 answer; true when the request should be sent once more now.
     */
    public abstract boolean handle503Response(HttpMethod method, long now);

    /**
     * The time (epoch milliseconds) the Retry-After header names, given in seconds or as an HTTP
     * date; null when the answer has no readable header.
     */
    protected static Long getRetryAfterTime(HttpMethod method, long now)
    {
        Header header = method.getResponseHeader("Retry-After");
        // Missing header or value: null, so the caller neither waits nor resends on it.
        if (header == null || header.getValue() == null)
        {
            return null;
        }
        // Trimmed so " 120 " still reads as seconds.
        String value = header.getValue().trim();
        try
        {
            // Seconds form: "120" at now = 1,000,000 gives 1,120,000 ms; a negative number gives a
            // time already passed.
            return now + Long.parseLong(value) * 1000L;
        }
        catch (NumberFormatException e)
        {
            try
            {
                // Not a number: read as an HTTP date, an absolute time that does not depend on
                // now.
                return DateUtil.parseDate(value).getTime();
            }
            catch (DateParseException e2)
            {
                // Neither form: null, as with no header.
                return null;
            }
        }
    }
}
