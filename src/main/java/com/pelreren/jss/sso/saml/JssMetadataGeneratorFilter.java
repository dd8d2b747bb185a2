package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;

import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.aop.target.HotSwappableTargetSource;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.metadata.MetadataManager;

/**
 * First on every SAML request: reads the stored SSO settings and, when their entity ID, key or
 * identity provider differ from the ones in use, puts the new ones in place (SamlConfiguration)
 * and has this server's metadata generated again, so a saved change applies to the next request
 * with no restart.
 */
public class JssMetadataGeneratorFilter extends MetadataGeneratorFilter
{
    private final HotSwappableTargetSource keyManager;
    /**
     * Null until the first request, so the first request always applies the settings.
     */
    private Object[] applied;

    public JssMetadataGeneratorFilter(MetadataGenerator generator, HotSwappableTargetSource keyManager)
    {
        super(generator);
        this.keyManager = keyManager;
    }

    @Override
    protected void processMetadataInitialization(HttpServletRequest request) throws ServletException
    {
        SSOSettings settings = SSOSettingsHelper.getSsoSettings();
        // deepEquals compares the uploaded file by content rather than by array identity.
        Object[] stored = {settings.getEntityID(), settings.getKeystore(), settings.getMetadataSource(), settings.getIdpURL(), settings.getFederationMetadataFile()};
        // This is the lock the base class takes around metadata generation, so a swap and a
        // generation never overlap.
        synchronized (MetadataManager.class)
        {
            if (!Arrays.deepEquals(stored, applied))
            {
                try
                {
                    for (ExtendedMetadataDelegate provider : manager.getAvailableProviders())
                    {
                        // The old providers are destroyed before they are replaced.
                        provider.destroy();
                    }
                    keyManager.swap(SamlConfiguration.keyManager(settings));
                    generator.setEntityId(SamlConfiguration.entityId(settings));
                    manager.setProviders(SamlConfiguration.identityProviders(settings));
                    // With no hosted name, the call to the base class below generates this
                    // server's metadata again, using the new entity ID and key.
                    manager.setHostedSPName(null);
                    // Recorded only after every step succeeded. After an exception the next
                    // request tries again.
                    applied = stored;
                }
                catch (MetadataProviderException e)
                {
                    throw new ServletException(e);
                }
            }
        }
        super.processMetadataInitialization(request);
    }
}
