package com.pelreren.jss.activationlock;

/**
 * The answer to an Activation Lock clear request: the HTTP status and the service's message.
 */
public class ActivationLockResponse
{
    private final int status;
    private final String message;

    ActivationLockResponse(int status, String message)
    {
        this.status = status;
        this.message = message;
    }

    public boolean isSuccess()
    {
        // Only 2xx counts as success. Any other status fails, including 0 for a request that could
        // not be made.
        return status >= 200 && status < 300;
    }

    public int getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }
}
