package com.pelreren.jss.sso.saml;

import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLMessageContext;

/**
 * The SAML message context of a request. The server talks to the identity provider only through
 * the browser (redirect and POST bindings), never over its own TLS connection, so no TLS trust
 * engine is set up.
 */
public class JssSamlContextProvider extends SAMLContextProviderImpl
{
    @Override
    protected void populateSSLTrustEngine(SAMLMessageContext context)
    {
        // no server-to-server TLS
    }
}
