package com.pelreren.jss.sso.saml;

import org.springframework.security.saml.context.SAMLContextProviderImpl;

/**
 * The SAML message context of a request, with the trust engines (signature and TLS) that the
 * library's processor requires for sending the request and taking the Response.
 */
public class JssSamlContextProvider extends SAMLContextProviderImpl
{
}
