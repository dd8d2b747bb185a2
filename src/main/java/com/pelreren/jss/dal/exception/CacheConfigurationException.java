package com.pelreren.jss.dal.exception;

/**
 * A cache property file is missing, unreadable or holds a key more than once.
 */
public class CacheConfigurationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public CacheConfigurationException(String message)
    {
        super(message);
    }

    public CacheConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
