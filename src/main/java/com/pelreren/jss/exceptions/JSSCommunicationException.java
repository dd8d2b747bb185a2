package com.pelreren.jss.exceptions;

/**
 * A client communication request cannot be served: the caller is not allowed, or its content is
 * wrong.
 */
public class JSSCommunicationException extends Exception
{
    /**
     * Fixed so that serialized instances stay compatible as the class changes.
     */
    private static final long serialVersionUID = 1L;

    public JSSCommunicationException(String message)
    {
        super(message);
    }
}
