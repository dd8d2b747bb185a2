/*
 * Opens the bytes of an SSOKeystore as a java.security.KeyStore and answers questions about it:
 * its X.509 certificates, the aliases of its key entries, whether the configured key opens with
 * its password, and which certificate signs. Every query first calls load, which opens the store
 * once and caches it in the instance, so later queries reuse that KeyStore. Read errors after
 * opening are logged or swallowed, and the query falls back to an empty list, false or null.
 * getSSOCertificate builds on getCertificateAliases, and the expiration date is read from whatever
 * certificate getSSOCertificate picks.
 */
package com.pelreren.jss.objects.system.sso;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads an SSO keystore: its certificates, its key aliases and the signing certificate (the one
 * of the configured key alias, or the first key's).
 */
public class SSOKeystoreHelper
{
    private static final Logger jamfLog = Logger.getLogger(SSOKeystoreHelper.class);

    private final SSOKeystore keystore;
    /**
     * Cached result of load; it stays null until an open succeeds, so a failed open is tried again
     * on the next call.
     */
    private KeyStore loaded;

    public SSOKeystoreHelper(SSOKeystore keystore)
    {
        this.keystore = keystore;
    }

    /** A helper for the keystore of the stored SSO settings. */
    public static SSOKeystoreHelper forCurrentKeystore()
    {
        return new SSOKeystoreHelper(SSOSettingsHelper.getSsoSettings().getKeystore());
    }

    /**
     * The keystore opened with its password; null when there is none or it does not open.
     */
    public KeyStore load()
    {
        // The enum constant's name is passed as the KeyStore type string, such as JKS or PKCS12;
        // NONE or an empty file skips opening and returns the cached value, which is still null
        // then.
        if (loaded == null && keystore.getType() != SSOKeystoreType.NONE && keystore.getKeystoreFile().length > 0)
        {
            try
            {
                KeyStore store = KeyStore.getInstance(keystore.getType().name());
                // A wrong password or corrupt bytes throws here, so the cache is set only after a
                // load that succeeds.
                store.load(new ByteArrayInputStream(keystore.getKeystoreFile()), keystore.getKeystorePassword().toCharArray());
                loaded = store;
            }
            catch (Exception e)
            {
                // Logged at debug level only; the caller sees null.
                jamfLog.debug("Unable to open the SSO keystore " + keystore.getKeystoreFileName(), e);
            }
        }
        return loaded;
    }

    public List<X509Certificate> getCertificates()
    {
        List<X509Certificate> certificates = new ArrayList<>();
        KeyStore store = load();
        if (store != null)
        {
            try
            {
                for (String alias : Collections.list(store.aliases()))
                {
                    // The aliases include both key entries and trusted-certificate entries;
                    // certificates that are not X.509 are left out.
                    Certificate certificate = store.getCertificate(alias);
                    if (certificate instanceof X509Certificate)
                    {
                        certificates.add((X509Certificate) certificate);
                    }
                }
            }
            catch (Exception e)
            {
                jamfLog.warn("Unable to read the SSO keystore's certificates", e);
            }
        }
        return certificates;
    }

    /** The aliases of the keystore's private keys. */
    public List<String> getCertificateAliases()
    {
        List<String> aliases = new ArrayList<>();
        KeyStore store = load();
        if (store != null)
        {
            try
            {
                for (String alias : Collections.list(store.aliases()))
                {
                    // Only key entries count, so trusted certificates without a private key never
                    // become signing aliases.
                    if (store.isKeyEntry(alias))
                    {
                        aliases.add(alias);
                    }
                }
            }
            catch (Exception e)
            {
                jamfLog.warn("Unable to read the SSO keystore's aliases", e);
            }
        }
        return aliases;
    }

    /** Whether the configured key opens with the configured key password. */
    public boolean isKeyPasswordValid()
    {
        KeyStore store = load();
        try
        {
            // getKey returns null for an alias that is missing or has no key, and throws for a
            // wrong password; both cases end as false.
            Key key = store == null ? null : store.getKey(keystore.getKeyAlias(), keystore.getKeyPassword().toCharArray());
            return key != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The signing certificate; null when there is none. */
    public X509Certificate getSSOCertificate()
    {
        KeyStore store = load();
        // This calls load again, which returns the store already cached.
        List<String> aliases = getCertificateAliases();
        if (store == null || aliases.isEmpty())
        {
            return null;
        }
        // Example: with key aliases [a, b], a configured alias b picks b, while a configured alias
        // c, or none, falls back to a.
        String alias = aliases.contains(keystore.getKeyAlias()) ? keystore.getKeyAlias() : aliases.get(0);
        try
        {
            Certificate certificate = store.getCertificate(alias);
            // For a key entry, getCertificate gives the first certificate of its chain.
            return certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** When the signing certificate expires; null without one. */
    public Date getSSOCertificateExpirationDate()
    {
        X509Certificate certificate = getSSOCertificate();
        return certificate == null ? null : certificate.getNotAfter();
    }
}
