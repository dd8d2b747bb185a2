package com.pelreren.jss.sso.saml;

/**
 * Thrown when no username can be extracted from a SAML assertion.
 */
public class UsernameNotFoundException extends RuntimeException {

    /**
     * This is unchecked, so it propagates through the success handler without being declared.
     */
    public UsernameNotFoundException(String message) {
        super(message);
    }
}
