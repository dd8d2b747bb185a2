package com.pelreren.jss.core.security;

/**
 * Result of checking a request signature.
 */
public enum SignatureVerification
{
    /**
     * Only VALID passes; each other value names the part that failed.
     */
    VALID,
    INVALID_ALGORITHM,
    INVALID_KEY,
    INVALID_SIGNATURE
}
