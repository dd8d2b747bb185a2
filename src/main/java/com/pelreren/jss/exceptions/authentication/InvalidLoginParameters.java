package com.pelreren.jss.exceptions.authentication;

/**
 * A login request lacks the username or the password.
 */
public class InvalidLoginParameters extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. The exception never has a cause.
     */
    public InvalidLoginParameters(String message)
    {
        super(message);
    }
}
