package com.pelreren.jss.exceptions.security;

/**
 * The server's certificate authority could neither be loaded nor created.
 */
public class CertificateAuthorityCreationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the failure that stopped loading or creating the authority.
     */
    public CertificateAuthorityCreationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
