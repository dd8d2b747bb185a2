package com.pelreren.jss.objects.vppservice.retryafter;

import com.pelreren.jss.objects.vppservice.VppServiceException;

/**
 * The VPP web service answered 503 Service Unavailable and the request was not sent again.
 */
public class RetryAfterException extends VppServiceException
{
    /**
     * Fixed serial version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public RetryAfterException()
    {
        // Carries a fixed message; the Retry-After time is not included.
        super("The VPP service is unavailable; retry later", false);
    }
}
