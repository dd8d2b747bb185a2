package com.pelreren.jss.objects.vppservice;

/**
 * A request to the VPP web service failed; retryPossible marks failures (lost connections, unread
 * answers) that sending the same request again may get past.
 */
public class VppServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final boolean retryPossible;

    public VppServiceException(Throwable cause)
    {
        // A null cause gives a null message. Failures built this way are never marked retryable.
        this(cause == null ? null : cause.getMessage(), cause, false);
    }

    public VppServiceException(String message, Throwable cause)
    {
        // Failures with a cause and no flag count as not retryable.
        this(message, cause, false);
    }

    public VppServiceException(String message, boolean retryPossible)
    {
        // Used for failures that have no underlying exception.
        this(message, null, retryPossible);
    }

    public VppServiceException(String message, Throwable cause, boolean retryPossible)
    {
        super(message, cause);
        this.retryPossible = retryPossible;
    }

    public boolean isRetryPossible()
    {
        return retryPossible;
    }
}
