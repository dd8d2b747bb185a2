package com.pelreren.jss.objects.vppservice;

/**
 * The VPP web service refused to register a user; errorNumber is its error number (0 when none was
 * given).
 */
public class RegisterUserException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorNumber;

    public RegisterUserException(String message)
    {
        // An error number of 0 stands for "none given".
        this(message, 0);
    }

    public RegisterUserException(String message, int errorNumber)
    {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
