package com.pelreren.jss.objects.keystores;

/**
 * A stored keystore could not be read.
 */
public class JSSKeystoreException extends Exception
{
    /**
     * Exception is Serializable; a fixed UID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public JSSKeystoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
