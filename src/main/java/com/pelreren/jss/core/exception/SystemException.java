package com.pelreren.jss.core.exception;

/**
 * The server failed to carry out a request it accepted.
 */
public class SystemException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * This exception is unchecked, so callers need not declare or catch it.
     */
    public SystemException(String message)
    {
        super(message);
    }
}
