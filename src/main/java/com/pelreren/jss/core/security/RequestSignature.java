package com.pelreren.jss.core.security;

/**
 * The signature sent with a request: the algorithm, the id of the signing key and the Base64
 * signature.
 */
public class RequestSignature
{
    /**
     * All three are final and set only by the constructor.
     */
    private final String algorithm;
    private final String keyId;
    /**
     * Kept as Base64 text; this class never decodes it.
     */
    private final String signature;

    public RequestSignature(String algorithm, String keyId, String signature)
    {
        this.algorithm = algorithm;
        this.keyId = keyId;
        this.signature = signature;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getKeyId()
    {
        return keyId;
    }

    public String getSignature()
    {
        return signature;
    }
}
