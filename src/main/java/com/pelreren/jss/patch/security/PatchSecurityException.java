package com.pelreren.jss.patch.security;

/**
 * The patch feed's server could not be trusted: its certificate does not name the expected
 * organization.
 */
public class PatchSecurityException extends Exception
{
    /**
     * Keep this fixed, because serialized forms depend on it.
     */
    private static final long serialVersionUID = 1L;

    public PatchSecurityException(String message)
    {
        super(message);
    }
}
