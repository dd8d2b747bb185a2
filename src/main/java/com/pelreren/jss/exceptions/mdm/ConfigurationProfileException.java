package com.pelreren.jss.exceptions.mdm;

/**
 * A configuration profile or one of its payloads could not be built.
 */
public class ConfigurationProfileException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. The exception never has a cause.
     */
    public ConfigurationProfileException(String message)
    {
        super(message);
    }
}
