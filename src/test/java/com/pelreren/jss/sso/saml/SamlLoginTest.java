/*
 * These tests call JssAuthenticationSuccessHandler directly, with a hand-built SAML credential and
 * Spring mock servlet objects. They also build PKCS12 keystores with chosen certificate end dates
 * for the expiry calculator. setUp brings the database schema up to date and stores SSO settings
 * with NameID mapping 1 before any handler runs. login keeps its mock request in lastRequest so a
 * test can inspect the session the handler filled.
 */
package com.pelreren.jss.sso.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.system.sso.SSOCertificateExpirationCalculator;
import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.service.AccountServiceImpl;
import com.pelreren.jss.service.SamlTokenServiceImpl;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A SAML login whose NameID is a stored account's username signs that account in and goes on
 * to the relay state; a disabled or unknown user is refused. The SSO certificate counts as
 * expiring within 31 days of its end.
 */
public class SamlLoginTest
{
    /**
     * The logger is passed to DataSource.runQuery for the status update.
     */
    private static final Logger LOG = Logger.getLogger(SamlLoginTest.class);

    @BeforeClass
    public static void setUp() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        // The schema must be current before the SSO settings row can be stored.
        assertTrue(schema.applySchemaChanges());
        SSOSettings settings = new SSOSettings();
        // Only the NameID mapping is set on a fresh SSOSettings; every other field keeps the value
        // the constructor gives it.
        settings.setNameIdMapping(1);
        assertTrue(new SSOSettingsHelper().update(settings, null));
    }

    @Test
    public void storedAccountIsSignedInAndRedirectedDisabledOrUnknownIsRefused() throws Exception
    {
        String name = "misc-j42-" + System.nanoTime();
        ITSupport.createAccount(name, "unused", "Read Computers");

        // The relay state already has a query, so SAMLRequest follows an "&", not a "?".
        MockHttpServletResponse response = login(name, "/computers.html?id=3");
        assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith("/computers.html?id=3&SAMLRequest="));
        // The session attribute "user" holds the Account that was signed in.
        assertEquals(name, ((Account) lastRequest.getSession().getAttribute("user")).getName());

        // Enrollment pages get no token, and a relay state on another host is not followed.
        assertEquals("/enroll/", login(name, "/enroll/").getRedirectedUrl());
        // A relay state on another host is not used; the redirect falls back to "/" with
        // SAMLRequest appended.
        assertTrue(login(name, "https://evil.example/x").getRedirectedUrl().startsWith("/?SAMLRequest="));

        // The account is disabled with SQL, so the next login of the same user must get 403 and
        // leave no "user" in its new session.
        DataSource.runQuery("UPDATE accounts SET status='Disabled' WHERE username=?", LOG, name);
        assertEquals(403, login(name, "/computers.html").getStatus());
        assertNull(lastRequest.getSession().getAttribute("user"));

        assertEquals("an unknown user gets an account without privileges", 403, login("nobody-" + System.nanoTime(), "/computers.html").getStatus());
    }

    @Test
    public void certificateExpiringWithin31DaysIsFlagged() throws Exception
    {
        // With 20 days left the certificate is inside the 31-day window; with 40 days it is
        // outside.
        assertTrue(new SSOCertificateExpirationCalculator(new SSOKeystoreHelper(keystore(20))).isSSOCertificateExpiring());
        SSOCertificateExpirationCalculator later = new SSOCertificateExpirationCalculator(new SSOKeystoreHelper(keystore(40)));
        assertFalse(later.isSSOCertificateExpiring());
        assertFalse(later.isSSOCertificateExpired());
        // An empty SSOKeystore has no certificate, and the calculator must report it as not
        // expiring.
        assertFalse("no certificate, nothing expiring", new SSOCertificateExpirationCalculator(new SSOKeystoreHelper(new SSOKeystore())).isSSOCertificateExpiring());
    }

    /**
     * Each login call replaces this with its mock request.
     */
    private MockHttpServletRequest lastRequest;

    private MockHttpServletResponse login(String nameIdValue, String relayState) throws Exception
    {
        NameID nameId = new NameIDBuilder().buildObject();
        nameId.setValue(nameIdValue);
        Assertion assertion = new AssertionBuilder().buildObject();
        // The assertion is empty and the attribute list is too, so the NameID and the relay state
        // are the only inputs that vary.
        SAMLCredential credential = new SAMLCredential(nameId, assertion, "https://idp.example", relayState, Collections.<Attribute>emptyList(), "https://jss.example");
        // The NameID value is the principal, and the token itself grants no authorities.
        ExpiringUsernameAuthenticationToken authentication = new ExpiringUsernameAuthenticationToken(null, nameIdValue, credential, Collections.<GrantedAuthority>emptyList());

        JssAuthenticationSuccessHandler handler = new JssAuthenticationSuccessHandler();
        // The handler is created with new here, so its services are set by reflection.
        ReflectionTestUtils.setField(handler, "tokenService", new SamlTokenServiceImpl());
        ReflectionTestUtils.setField(handler, "accountService", new AccountServiceImpl());
        lastRequest = new MockHttpServletRequest("POST", "/saml/SSO");
        // The mock request's server name is localhost; the relay state pointing at another host in
        // the test differs from it.
        lastRequest.setServerName("localhost");
        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.onAuthenticationSuccess(lastRequest, response, authentication);
        return response;
    }

    private static SSOKeystore keystore(int daysLeft) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=sso");
        // The end date is daysLeft days plus one hour from now; for example, 20 gives 20 days and
        // 1 hour, inside the window, and 40 gives 40 days and 1 hour, outside it.
        Date to = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysLeft) + TimeUnit.HOURS.toMillis(1));
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(), to, subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key entry uses alias "sso" and password "pw", which match the alias and passwords
        // set on SSOKeystore below.
        store.setKeyEntry("sso", pair.getPrivate(), "pw".toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The serialized PKCS12 bytes become the keystore file content.
        store.store(out, "pw".toCharArray());
        SSOKeystore keystore = new SSOKeystore();
        keystore.setKeystoreFile(out.toByteArray());
        keystore.setType(SSOKeystoreType.PKCS12);
        keystore.setKeystorePassword("pw");
        keystore.setKeyAlias("sso");
        keystore.setKeyPassword("pw");
        return keystore;
    }
}
