package com.pelreren.jss.sso.saml;

import java.util.List;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

/**
 * The SAML metadata of the identity provider and of this server. Metadata is taken as configured,
 * without checking a signature on it (the identity provider's comes from the administrator, this
 * server's is generated here).
 */
public class JssMetadataManager extends CachingMetadataManager
{
    public JssMetadataManager(List<MetadataProvider> providers) throws MetadataProviderException
    {
        super(providers);
    }

    @Override
    protected void initializeProviderFilters(ExtendedMetadataDelegate provider) throws MetadataProviderException
    {
        // Set before the base class builds this provider's filters, which read this flag.
        provider.setMetadataTrustCheck(false);
        super.initializeProviderFilters(provider);
    }
}
