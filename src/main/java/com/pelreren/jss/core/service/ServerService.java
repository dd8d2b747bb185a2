package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;

/**
 * Server-wide operations.
 */
public interface ServerService
{
    /**
     * Replaces the server's SSL keystore with a newly generated one.
     */
    void createNewSslKeyStore(Account account);
}
