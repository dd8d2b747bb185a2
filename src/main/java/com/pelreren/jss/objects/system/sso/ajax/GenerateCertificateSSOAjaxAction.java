/*
 * Builds a new signing identity for the SSO settings page: a 2048-bit RSA key pair, a self-signed
 * SHA256withRSA certificate named after the requested host, and both wrapped in an in-memory
 * PKCS12 keystore. A single random 24-character password protects both the keystore and the key
 * entry, and it is recorded as both passwords on the SSOKeystore, so SSOKeystoreHelper can open
 * the store and its key. The keystore is handed to the settings cache and the HTTP session, and
 * the answer XML describes the certificate for the page to show.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates a signing keystore for SSO: a 2048 bit RSA key and a self-signed certificate for the
 * server, valid for five years, in a PKCS12 keystore with random passwords. It is kept in this
 * browser session until the settings are saved, and described in the answer.
 */
public class GenerateCertificateSSOAjaxAction extends SSOAjaxAction
{
    /** Session attribute holding the keystore generated and not yet saved. */
    public static final String SESSION_GENERATED_KEYSTORE = "ssoGeneratedKeystore";
    /**
     * Alias of the single key entry; it is also set as the configured key alias, so
     * getSSOCertificate picks this entry.
     */
    private static final String KEY_ALIAS = "sso";
    /**
     * 1825 days with no leap days counted, so the validity ends a day or two short of five
     * calendar years.
     */
    private static final long VALIDITY_DAYS = 5 * 365L;

    @Override
    public int process(Document xmldoc, Element element, SSOSettings settings, HttpServletRequest request) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, SecurityUtils.getSecureRandom());
        KeyPair pair = generator.generateKeyPair();
        // The same name serves as subject and issuer, because the certificate signs itself; the CN
        // is the host name the request was addressed to.
        X500Name subject = new X500Name("CN=" + request.getServerName() + ", OU=SSO");
        Date from = new Date();
        Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
        // The serial is 64 random bits, a non-negative value below 2^64, and the certificate is
        // signed with its own private key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, SecurityUtils.getSecureRandom()), from, to, subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        String password = PasswordService.generateMixedAlphanumericPassword(24);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore; setKeyEntry would fail on a store that was
        // never loaded.
        store.load(null, null);
        store.setKeyEntry(KEY_ALIAS, pair.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole store is serialised to PKCS12 bytes under the same password used for the key
        // entry.
        store.store(out, password.toCharArray());

        SSOKeystore keystore = new SSOKeystore();
        keystore.setKeystoreFile(out.toByteArray());
        keystore.setKeystoreFileName("sso.p12");
        keystore.setType(SSOKeystoreType.PKCS12);
        keystore.setKeystoreSetupType(SSOKeystoreSetupType.GENERATED);
        keystore.setKeystorePassword(password);
        keystore.setKeyAlias(KEY_ALIAS);
        keystore.setKeyPassword(password);
        settings.addKeystoreToCache(keystore);
        // Also kept in the session under SESSION_GENERATED_KEYSTORE, so later requests of this
        // browser session can find the unsaved keystore.
        request.getSession().setAttribute(SESSION_GENERATED_KEYSTORE, keystore);

        Element described = append(xmldoc, element, "certificate", null);
        append(xmldoc, described, "subject", certificate.getSubjectX500Principal().getName());
        append(xmldoc, described, "issuer", certificate.getIssuerX500Principal().getName());
        // The serial is written in hex, and the expiry as epoch milliseconds.
        append(xmldoc, described, "serialNumber", certificate.getSerialNumber().toString(16));
        append(xmldoc, described, "expires", String.valueOf(certificate.getNotAfter().getTime()));
        return HttpServletResponse.SC_OK;
    }
}
