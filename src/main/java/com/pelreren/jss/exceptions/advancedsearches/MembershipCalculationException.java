package com.pelreren.jss.exceptions.advancedsearches;

/**
 * The members of a smart group or search could not be worked out.
 */
public class MembershipCalculationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the failure that stopped the calculation.
     */
    public MembershipCalculationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
