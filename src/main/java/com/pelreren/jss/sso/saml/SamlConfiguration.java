/*
 * Turns the stored SSO settings into the three pieces the SAML stack needs, building each fresh on
 * every call with no cached state beyond a shared timer. entityId falls back to a fixed default,
 * keyManager to an empty key manager, and identityProviders to an empty list when the stored value
 * is unusable. This leaves SAML running without that piece rather than refusing the new settings.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOMetadataSource;
import com.pelreren.jss.objects.system.sso.SSOSettings;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.DOMMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.parser.ParserPoolHolder;

/**
 * The parts of the SAML wiring (WEB-INF/spring/saml-context.xml) that come from the stored SSO
 * settings, applied by JssMetadataGeneratorFilter when they change: the entity ID the server is
 * known by, its signing key, and the identity provider's metadata (from its URL or the uploaded file).
 */
public class SamlConfiguration
{
    private static final Logger jamfLog = Logger.getLogger(SamlConfiguration.class);
    private static final String DEFAULT_ENTITY_ID = "urn:pelreren:jss";
    /**
     * Daemon timer (the true argument), so it never keeps the JVM alive; every HTTP metadata
     * provider created here shares this one instance.
     */
    private static final Timer METADATA_TIMER = new Timer(true);

    public static String entityId(SSOSettings settings)
    {
        String entityId = settings.getEntityID();
        // A blank ID and the settings' empty-ID marker both map to the default, so "  " gives the
        // default while "my-entity" is returned unchanged.
        return StringUtils.isBlank(entityId) || SSOSettings.EMPTY_ENTITY_ID.equals(entityId) ? DEFAULT_ENTITY_ID : entityId;
    }

    /** The stored keystore's signing key; no key when none is stored or it does not open. */
    public static KeyManager keyManager(SSOSettings settings)
    {
        SSOKeystore keystore = settings.getKeystore();
        SSOKeystoreHelper helper = new SSOKeystoreHelper(keystore);
        KeyStore store = helper.load();
        // A keystore that does not load and a key password that does not open the key both leave
        // SAML with no signing key instead of failing.
        if (store == null || !helper.isKeyPasswordValid())
        {
            return new EmptyKeyManager();
        }
        // The password map holds only the configured alias, and that same alias is the default
        // key.
        return new JKSKeyManager(store, Collections.singletonMap(keystore.getKeyAlias(), keystore.getKeyPassword()), keystore.getKeyAlias());
    }

    /** The identity provider's metadata; none when it is not configured or cannot be read. */
    public static List<MetadataProvider> identityProviders(SSOSettings settings)
    {
        List<MetadataProvider> providers = new ArrayList<>();
        try
        {
            AbstractMetadataProvider provider = null;
            // The URL source needs a non-blank URL and the file source a non-empty upload. Any
            // other combination, including a URL source with a blank URL, leaves provider null and
            // the list empty.
            if (settings.getMetadataSource() == SSOMetadataSource.URL && StringUtils.isNotBlank(settings.getIdpURL()))
            {
                provider = new HTTPMetadataProvider(METADATA_TIMER, new HttpClient(), settings.getIdpURL());
                provider.setParserPool(ParserPoolHolder.getPool());
            }
            else if (settings.getMetadataSource() == SSOMetadataSource.FILE && settings.getFederationMetadataFile().length > 0)
            {
                // Namespace awareness is needed because SAML metadata elements are namespaced.
                // Rejecting any DOCTYPE declaration means an uploaded file cannot define or pull
                // in external entities; such a file fails to parse and ends in the catch below.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                provider = new DOMMetadataProvider(factory.newDocumentBuilder().parse(new ByteArrayInputStream(settings.getFederationMetadataFile())).getDocumentElement());
            }
            if (provider != null)
            {
                providers.add(new ExtendedMetadataDelegate(provider, new ExtendedMetadata()));
            }
        }
        catch (Exception e)
        {
            // Any failure while building or parsing is logged and swallowed, so the caller gets an
            // empty list and the server runs with no identity provider.
            jamfLog.error("Unable to read the identity provider's metadata", e);
        }
        return providers;
    }
}
