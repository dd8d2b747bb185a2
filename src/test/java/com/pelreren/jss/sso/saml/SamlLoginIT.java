/*
 * This is an end-to-end SAML sign-in over HTTP against the running server, with the test itself
 * acting as the identity provider. It makes an RSA key pair and a self-signed certificate, then
 * serves metadata that names that certificate from a JDK HttpServer on a free port. Through
 * sso.html it saves SSO settings that point at that metadata, and it drives /saml/login and
 * /saml/SSO through signIn. Every request goes through send, which keeps a single session cookie
 * in the cookie field, so the steps depend on their order within the one test method, and setting
 * cookie to null starts a new session. The local server is stopped in finally whatever the
 * outcome.
 */
package com.pelreren.jss.sso.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Over HTTP, with no restart after the settings are saved on sso.html: the identity provider
 * is this test (its metadata served on a free local port, its Responses signed here). /saml/login
 * sends the browser there with an AuthnRequest, a Response for a stored account ends on the success
 * handler's redirect to / and from there on the sign-in page, signed in, with a session that opens an
 * admin page (a visitor's / leads to the sign-in page too), one for an unknown user is refused,
 * and /saml/metadata shows the saved entity ID.
 */
public class SamlLoginIT
{
    /**
     * This holds the session cookie as "name=value", taken from the latest Set-Cookie header; null
     * means there is no session yet.
     */
    private String cookie;

    @Test
    public void savedSettingsApplyAndASignedResponseSignsInAKnownUserOnly() throws Exception
    {
        // OpenSAML's builder, marshaller and unmarshaller factories, which build and signIn use,
        // are only populated once bootstrap has run.
        DefaultBootstrap.bootstrap();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=idp");
        // The certificate is self-signed (issuer equals subject), has serial 1 and is valid for
        // one day (86400000 ms). It is published in the metadata so the server can check
        // signatures made with this key pair.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        // Port 0 lets the system pick a free port, and idpId is built from the port actually
        // bound, so the metadata, the SSO location and the Issuer all agree.
        HttpServer idp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String idpId = "http://localhost:" + idp.getAddress().getPort() + "/idp";
        // The minimal metadata holds the entity ID, the certificate as Base64 DER under a signing
        // KeyDescriptor, and one HTTP-Redirect SSO endpoint at idpId/sso, which signIn expects
        // /saml/login to redirect to.
        byte[] metadata = ("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + idpId + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + idpId + "/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>")
                .getBytes(StandardCharsets.UTF_8);
        // Only the metadata path is served; the /sso endpoint is never requested because send does
        // not follow redirects.
        idp.createContext("/idp/metadata", exchange -> {
            // The declared length is the exact byte count, so the reply is sent as a fixed-length
            // body.
            exchange.sendResponseHeaders(200, metadata.length);
            exchange.getResponseBody().write(metadata);
            exchange.close();
        });
        idp.start();
        try
        {
            // This runs before any cookie exists, so the request is an anonymous visitor's.
            HttpURLConnection root = send("/", null);
            assertEquals("a visitor's / leads to the sign-in page", 302, root.getResponseCode());
            assertTrue(root.getHeaderField("Location"), root.getHeaderField("Location").matches("(http://localhost:\\d+)?/login\\.html"));
            assertEquals("SAML in use before the settings change", 200, send("/saml/metadata", null).getResponseCode());
            String user = "misc-j42-" + System.nanoTime();
            // The account holds only the read and update SSO privileges that the settings page
            // needs; Browser keeps its own session, apart from this test's cookie.
            ITSupport.createAccount(user, "secret", "Read SSO Settings", "Update SSO Settings");
            Browser browser = new Browser(user, "secret");
            // The generated certificate is created first, because the Save below selects
            // FIELD_SELECT_CERTIFICATE=GENERATED.
            assertEquals(200, browser.post("/sso.html", "id", "0", "ajaxAction", "AJAX_ACTION_GENERATE_SSO_CERT").status);
            String entityId = "https://a-jss.example/" + System.nanoTime();
            // The Save enables SSO with a unique entity ID, metadata fetched from the local
            // server's URL, NameID as the user mapping and the generated certificate.
            Browser.Page saved = browser.post("/sso.html", "id", "0", "action", "Save", "FIELD_ENABLED_JSS", "on", "FIELD_NAMEID_MAPPING", "1", "FIELD_SELECT_PROVIDER", "Okta",
                "FIELD_ENTITY_ID", entityId, "FIELD_SELECT_METADATA_SOURCE", "URL", "FIELD_SOURCE_URL", idpId + "/metadata", "FIELD_SELECT_CERTIFICATE", "GENERATED",
                "FIELD_SESSION_TIMEOUT", "480", "FIELD_SSO_USER_MAPPING_SAML", "NameID", "FIELD_GROUP_MAPPING_ATTRIBUTE_NAME", "groups", "FIELD_GROUP_MAPPING_RDN_KEY", "CN");
            // A successful save answers with a redirect; when it does not, the page body becomes
            // the failure message.
            assertEquals(saved.body, 302, saved.status);
            // Nothing restarts between the save and this request, so the new entity ID must
            // already be served.
            assertTrue(body(send("/saml/metadata", null)).contains("entityID=\"" + entityId + "\""));

            HttpURLConnection signedIn = signIn(user, idpId, entityId, pair);
            assertEquals(302, signedIn.getResponseCode());
            // After a good Response, the success handler redirects to / with a SAMLRequest
            // parameter appended.
            assertTrue(signedIn.getHeaderField("Location"), signedIn.getHeaderField("Location").matches("(http://localhost:\\d+)?/\\?SAMLRequest=.+"));
            // local strips the scheme and port so that send can put ITSupport.BASE in front of the
            // path.
            HttpURLConnection landing = send(local(signedIn.getHeaderField("Location")), null);
            assertEquals(302, landing.getResponseCode());
            // Even for the signed-in session, / forwards to login.html and keeps the query.
            assertTrue(landing.getHeaderField("Location"), landing.getHeaderField("Location").matches("(http://localhost:\\d+)?/login\\.html\\?SAMLRequest=.+"));
            assertTrue("the landing is the sign-in page, signed in", body(send(local(landing.getHeaderField("Location")), null)).contains("Signed in as " + user));
            // This request carries the cookie from the sign-in, so a 200 page showing the entity
            // ID shows that the session is authenticated with the SSO read privilege.
            HttpURLConnection page = send("/sso.html?id=0&o=r", null);
            assertEquals(200, page.getResponseCode());
            assertTrue("the signed-in session opens the admin page", body(page).contains(entityId));

            // Dropping the cookie starts a fresh session, so the earlier sign-in cannot affect the
            // refusal below.
            cookie = null;
            assertEquals("an unknown user is refused", 403, signIn("nobody-" + System.nanoTime(), idpId, entityId, pair).getResponseCode());
        }
        finally
        {
            // A delay of 0 stops the local server at once, including after a failed assertion.
            idp.stop(0);
        }
    }

    /** /saml/login, then the signed Response to its AuthnRequest posted to /saml/SSO in the same session. */
    private HttpURLConnection signIn(String nameIdValue, String idpId, String entityId, KeyPair pair) throws Exception
    {
        // The cookie set here goes with the POST to /saml/SSO, so the Response is received in the
        // same session as its AuthnRequest.
        HttpURLConnection login = send("/saml/login", null);
        assertEquals(302, login.getResponseCode());
        String location = login.getHeaderField("Location");
        assertTrue(location, location.startsWith(idpId + "/sso?SAMLRequest="));
        // This pulls out the SAMLRequest parameter's value and URL-decodes it, leaving Base64
        // text.
        String encoded = URLDecoder.decode(location.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), "UTF-8");
        // Inflater(true) reads raw DEFLATE data with no zlib header. The MIME decoder accepts line
        // breaks inside the Base64.
        Element element = new BasicParserPool().parse(new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)), new Inflater(true))).getDocumentElement();
        AuthnRequest request = (AuthnRequest) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        // The request's Issuer must be the entity ID saved through sso.html.
        assertEquals(entityId, request.getIssuer().getValue());

        DateTime now = new DateTime();
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        // InResponseTo, here and in the confirmation data, ties the Response to the AuthnRequest's
        // ID.
        response.setInResponseTo(request.getID());
        response.setIssuer(issuer(idpId));
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(build(StatusCode.DEFAULT_ELEMENT_NAME));
        status.getStatusCode().setValue(StatusCode.SUCCESS_URI);
        response.setStatus(status);
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer(idpId));
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(build(NameID.DEFAULT_ELEMENT_NAME));
        subject.getNameID().setValue(nameIdValue);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setInResponseTo(request.getID());
        // Recipient copies the assertion consumer URL that the AuthnRequest named.
        data.setRecipient(request.getAssertionConsumerServiceURL());
        // The bearer confirmation stays valid for five minutes from now.
        data.setNotOnOrAfter(now.plusMinutes(5));
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        // The audience is the saved entity ID.
        audience.setAudienceURI(entityId);
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);
        AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        statement.setAuthnInstant(now);
        assertion.getAuthnStatements().add(statement);
        // Only the assertion carries a signature, not the Response, using RSA-SHA256 and exclusive
        // canonicalization without comments.
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(SecurityHelper.getSimpleCredential(pair.getPublic(), pair.getPrivate()));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        assertion.setSignature(signature);
        response.getAssertions().add(assertion);
        // Marshalling must come first: it builds the DOM that Signer.signObject signs. Changing
        // the objects after signing would leave the DOM and signature out of step.
        Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);

        String xml = XMLHelper.nodeToString(response.getDOM());
        // The Response is plain Base64, not deflated, and is URL-encoded as a form field for the
        // POST.
        return send("/saml/SSO", "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8"));
    }

    private static Issuer issuer(String value)
    {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    /**
     * The builder is looked up by element name. The unchecked cast relies on the caller's target
     * type matching that name; a mismatch fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name)
    {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /** A request in this test's browser session (the session cookie goes with every later request). */
    private HttpURLConnection send(String path, String form) throws Exception
    {
        // Every request waits for the server to be ready before it is sent.
        ITSupport.waitForServer();
        HttpURLConnection connection = (HttpURLConnection) new URL(ITSupport.BASE + path).openConnection();
        // Redirects are not followed, so each step can check the 302 and its Location itself.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null)
        {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null)
        {
            // setDoOutput makes the request a POST with the form as its body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request. Only the "name=value" part before the first ";" is
        // kept, and the previous cookie stays when the reply sets none.
        String setCookie = connection.getHeaderField("Set-Cookie");
        cookie = setCookie == null ? cookie : setCookie.split(";")[0];
        return connection;
    }

    private static String local(String location)
    {
        return location.replaceFirst("^http://localhost:\\d+", "");
    }

    private static String body(HttpURLConnection connection) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // For status 400 and above the body is in the error stream, which may be null.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            byte[] buffer = new byte[8192];
            // The in != null test makes a null stream yield an empty string; read returns -1 at
            // the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
