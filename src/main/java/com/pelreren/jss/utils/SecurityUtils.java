package com.pelreren.jss.utils;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityUtils
{
    /**
     * One instance shared by all callers.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Registers the BouncyCastle provider ("BC") with the JVM if it is not registered yet, and
     * returns the registered instance.
     */
    public static synchronized Provider getBouncyCastleProvider()
    {
        // Looked up first, so the provider is added only once. The lock stops two threads from
        // both adding it. addProvider puts it last in preference, so other providers are chosen
        // first unless "BC" is named.
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null)
        {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }

    /**
     * @return the program's shared SecureRandom (safe for use by many threads)
     */
    public static SecureRandom getSecureRandom()
    {
        return secureRandom;
    }
}
