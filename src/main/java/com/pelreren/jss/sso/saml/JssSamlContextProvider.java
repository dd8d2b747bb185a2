package com.pelreren.jss.sso.saml;

import org.springframework.security.saml.context.SAMLContextProviderImpl;

/**
 * The SAML message context of a request, with the library's trust engines: its processor requires
 * the TLS one both when it sends the request and when it takes the Response.
 */
public class JssSamlContextProvider extends SAMLContextProviderImpl
{
}
