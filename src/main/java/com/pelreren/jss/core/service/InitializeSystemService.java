package com.pelreren.jss.core.service;

import java.util.Locale;

/**
 * Sets up a new server: activation code, first administrator, server URL and default objects.
 */
public interface InitializeSystemService
{
    /**
     * Declares Exception, so callers must handle a failure of any setup step.
     */
    void initialize(String activationCodeString, String institutionName, String username, String password, String email,
                    Locale locale, String jssUrl, boolean eulaAccepted, String ipAddress) throws Exception;
}
