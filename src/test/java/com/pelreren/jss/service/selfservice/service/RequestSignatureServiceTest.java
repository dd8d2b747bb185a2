/*
 * Stores a freshly generated 2048-bit RSA public key through PublicKeyDaoImpl under a unique id
 * and signs a small JSON message with the private key. It then checks the verdicts of
 * RequestSignatureServiceImpl. The matching message verifies. A changed message, an unknown key id
 * and the SHA1withRSA algorithm name each give their own SignatureVerification value. A 1024-bit
 * key is refused by the public key check.
 */
package com.pelreren.jss.service.selfservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.core.security.RequestSignature;
import com.pelreren.jss.core.security.SignatureVerification;
import com.pelreren.jss.service.selfservice.dao.PublicKeyDaoImpl;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.ContextLoader;

/**
 * A SHA256withRSA signature made with a key stored through PublicKeyDaoImpl is accepted; a
 * tampered message and a key under 2048 bits are not.
 */
public class RequestSignatureServiceTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void verifiesSignaturesWithAStoredKey() throws Exception
    {
        RequestSignatureServiceImpl service = ContextLoader.getCurrentWebApplicationContext().getBean(RequestSignatureServiceImpl.class);
        PublicKeyDaoImpl keys = ContextLoader.getCurrentWebApplicationContext().getBean(PublicKeyDaoImpl.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // nanoTime keeps the key id unique across runs.
        String keyId = "j57-" + System.nanoTime();
        // The public key is stored as Base64 of its standard X.509 encoding.
        String publicKey = Base64.encodeBase64String(pair.getPublic().getEncoded());
        // The 2048-bit key passes the key check before it is saved.
        assertTrue(service.isValidPublicKey(publicKey));
        keys.savePublicKey(keyId, publicKey);

        byte[] message = "{\"udid\":\"j57\"}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        // The signature travels as Base64, the same form as the stored key.
        String signature = Base64.encodeBase64String(signer.sign());

        assertEquals(SignatureVerification.VALID, service.verifySignature(new RequestSignature("SHA256withRSA", keyId, signature), message));
        byte[] tampered = "{\"udid\":\"j58\"}".getBytes(StandardCharsets.UTF_8);
        // Same signature and key over a changed message gives INVALID_SIGNATURE.
        assertEquals(SignatureVerification.INVALID_SIGNATURE, service.verifySignature(new RequestSignature("SHA256withRSA", keyId, signature), tampered));
        // Appending x gives an id under which no key was saved.
        assertEquals(SignatureVerification.INVALID_KEY, service.verifySignature(new RequestSignature("SHA256withRSA", keyId + "x", signature), message));
        // The same signature and key under the SHA1withRSA name gives INVALID_ALGORITHM.
        assertEquals(SignatureVerification.INVALID_ALGORITHM, service.verifySignature(new RequestSignature("SHA1withRSA", keyId, signature), message));

        // Reusing the generator at 1024 bits yields a key below the 2048 bits the first key had.
        generator.initialize(1024);
        assertFalse(service.isValidPublicKey(Base64.encodeBase64String(generator.generateKeyPair().getPublic().getEncoded())));
    }
}
