package com.pelreren.jss.sso.saml;

import org.opensaml.xml.security.trust.ExplicitX509CertificateTrustEngine;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLMessageContext;

/**
 * The SAML message context of a request. The library's processor requires a TLS trust engine
 * both when it sends the request and when it takes the Response; it gets the library's engine
 * that trusts the keys in the metadata (the PKIX one needs BouncyCastle classes that
 * bcprov-jdk15on no longer has).
 */
public class JssSamlContextProvider extends SAMLContextProviderImpl
{
    @Override
    protected void populateSSLTrustEngine(SAMLMessageContext context)
    {
        context.setLocalSSLTrustEngine(new ExplicitX509CertificateTrustEngine(metadataResolver));
    }
}
