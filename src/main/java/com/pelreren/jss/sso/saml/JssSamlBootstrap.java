package com.pelreren.jss.sso.saml;

import org.owasp.esapi.ESAPI;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.security.saml.SAMLBootstrap;

/**
 * Starts the SAML library, then gives ESAPI back its full configuration (ESAPI.properties): the
 * library's start leaves ESAPI with one that has no randomizer, which the sign-in needs for its
 * session tokens.
 */
public class JssSamlBootstrap extends SAMLBootstrap
{
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException
    {
        super.postProcessBeanFactory(beanFactory);
        // This must follow the library's start, which replaces ESAPI's configuration. In the other
        // order the reduced configuration would stay.
        ESAPI.initialize("org.owasp.esapi.reference.DefaultSecurityConfiguration");
    }
}
