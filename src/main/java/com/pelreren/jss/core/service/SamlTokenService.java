package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;

/**
 * Issues the token handed on after a SAML login, so the page the user returns to can act for the
 * account.
 */
public interface SamlTokenService
{
    /**
     * Returns the token as a String to pass on to the returning page.
     */
    String createToken(Account account);
}
