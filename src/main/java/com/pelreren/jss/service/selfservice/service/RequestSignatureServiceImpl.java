/*
 * Checks RSA public keys and verifies request signatures against keys stored under a key id.
 * isValidPublicKey parses a Base64 X.509 key and accepts only RSA moduli of at least 2048 bits.
 * verifySignature first checks the algorithm name, then fetches the stored key through the
 * injected DAO, then hands the decoded key spec to isValidSignature. It returns the first failing
 * SignatureVerification status, or VALID.
 */
package com.pelreren.jss.service.selfservice.service;

import static com.pelreren.jss.core.security.SignatureVerification.INVALID_ALGORITHM;
import static com.pelreren.jss.core.security.SignatureVerification.INVALID_KEY;
import static com.pelreren.jss.core.security.SignatureVerification.INVALID_SIGNATURE;
import static com.pelreren.jss.core.security.SignatureVerification.VALID;

import com.pelreren.jss.core.PublicKeyDao;
import com.pelreren.jss.core.security.RequestSignature;
import com.pelreren.jss.core.security.SignatureVerification;
import com.pelreren.jss.core.service.RequestSignatureService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RequestSignatureServiceImpl implements RequestSignatureService {

    /**
     * Registered under the RequestSignatureService interface rather than this class, so warnings
     * appear under that logger name.
     */
    private final static Logger log = Logger.getLogger(RequestSignatureService.class);

    /**
     * Injected by Spring; its getPublicKey lookup supplies the Base64 key stored for a key id, or
     * null when none exists.
     */
    @Autowired
    private PublicKeyDao publicKeyDao;

    public boolean isValidPublicKey(String pubKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(pubKey));
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
            // Strength is judged by modulus length alone: a 2048- or 4096-bit key passes, while a
            // 1024-bit key falls through to false.
            if (key.getModulus().bitLength() >= 2048) return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The JSS only supports the RSA algorithm", e);
        } catch (InvalidKeySpecException e) {
            // Bytes that do not parse as an X.509 RSA key count as invalid rather than throwing.
            return false;
        }

        return false;
    }

    public SignatureVerification verifySignature(RequestSignature requestSignature, byte[] messageBytes) {

        String algorithm = requestSignature.getAlgorithm();

        String keyId = requestSignature.getKeyId();

        String base64signature = requestSignature.getSignature();

        // Checked before any key lookup, so an unsupported algorithm is rejected without touching
        // the DAO; algorithm must be non-null or equals throws NullPointerException.
        if (!algorithm.equals("SHA256withRSA")) {
            log.warn(algorithm + " isn't supported");
            return INVALID_ALGORITHM;
        }

        String pubKey = publicKeyDao.getPublicKey(keyId);
        // A missing stored key becomes null here, so it is reported as INVALID_KEY and never
        // reaches key parsing.
        byte[] enrolledDeviceKey = pubKey == null ? null : Base64.decodeBase64(pubKey);

        if (enrolledDeviceKey == null) {
            log.warn("Key does not exist: " + keyId);
            return INVALID_KEY;
        }
        X509EncodedKeySpec spec = new X509EncodedKeySpec(enrolledDeviceKey);

        boolean isValidSignature = isValidSignature(messageBytes, keyId, base64signature, spec);

        if (!isValidSignature) {
            log.warn("Invalid Signature for key:" + keyId);
            return INVALID_SIGNATURE;
        }

        return VALID;
    }

    /**
     * Rebuilds the public key from the stored spec on each call and checks the Base64-decoded
     * signature over all of messageBytes. A plain mismatch returns false, while a stored key that
     * cannot be parsed raises RuntimeException rather than an INVALID_KEY status.
     */
    private boolean isValidSignature(byte[] messageBytes, String keyId, String base64signature, X509EncodedKeySpec spec) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(spec);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(messageBytes);
            boolean isValidSignature = sig.verify(Base64.decodeBase64(base64signature));

            return isValidSignature;

        } catch (InvalidKeyException e) {
            throw new RuntimeException("The key stored for " + keyId + " is not a valid Base64 X509 key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The JSS must support SHA256withRSA", e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("The key stored for " + keyId + " is not a valid Base64 X509 key", e);
        } catch (SignatureException e) {
            throw new RuntimeException("The Signature object is in an invalid state", e);
        }
    }
}
