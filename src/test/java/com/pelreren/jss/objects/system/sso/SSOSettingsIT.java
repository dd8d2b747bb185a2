/*
 * Exercises sso.html and the SAML metadata endpoint against the running server and checks each
 * outcome in the sso_settings row, which is read back over JDBC. The first test generates a
 * certificate by AJAX and saves the form with it. It then posts a non-numeric timeout and confirms
 * that the row keeps the earlier entity id. The second test builds a PKCS12 keystore with the
 * JDK's keytool and embeds its certificate in a small IdP metadata document. It validates both
 * through the page's AJAX actions, then saves once with bad metadata and once with good. form()
 * supplies the shared Save fields, and stored() reads the settings row.
 */
package com.pelreren.jss.objects.system.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.SetUpServerData;
import com.pelreren.jss.frontend.Browser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/**
 * Over HTTP: sso.html saves the identity provider settings with a keystore generated for the
 * session; a setting its validator refuses is not saved and the stored settings stay. The SAML
 * metadata the page links to is served. An identity provider metadata file and a PKCS12 keystore
 * uploaded with the form are checked, listed and saved; a Save with a metadata file that is not
 * SAML metadata is refused beside the file field and stores nothing.
 */
public class SSOSettingsIT
{
    @Test
    public void savesTheSettingsWithAGeneratedKeystoreAndRefusesAnInvalidOne() throws Exception
    {
        String user = "misc-j10-" + System.nanoTime();
        ITSupport.createAccount(user, "secret", "Read SSO Settings", "Update SSO Settings");
        Browser browser = new Browser(user, "secret");

        // The generate action comes before the Save that selects GENERATED, so that a keystore
        // exists for that Save to use; the reply carries the certificate subject.
        Browser.Page generated = browser.post("/sso.html", "id", "0", "ajaxAction", "AJAX_ACTION_GENERATE_SSO_CERT");
        assertEquals(200, generated.status);
        assertTrue(generated.body, generated.body.contains("CN=localhost"));
        // An ajaxAction the page does not know is answered with 503.
        assertEquals(503, browser.post("/sso.html", "id", "0", "ajaxAction", "NO_SUCH_ACTION").status);

        // A fresh entity id on each run lets row[0] prove that this Save, and not an earlier one,
        // wrote the row.
        String entityId = "https://jss.example/" + System.nanoTime();
        Browser.Page saved = browser.post("/sso.html", form(entityId, "480", "URL", "GENERATED"));
        assertEquals(saved.body, 302, saved.status);
        String[] row = stored();
        assertEquals(entityId, row[0]);
        assertEquals("GENERATED", row[1]);
        assertEquals("1", row[2]);
        // Only the byte length of the stored keystore is read back, so a non-trivial length is the
        // evidence that the keystore was written.
        assertTrue("the keystore is stored", Integer.parseInt(row[3]) > 1000);

        // "soon" fails the timeout validator, so the form is rendered again with status 200 and
        // the error, instead of redirecting.
        Browser.Page refused = browser.post("/sso.html", form("https://other.example", "soon", "URL", "GENERATED"));
        assertEquals(200, refused.status);
        assertTrue(refused.body, refused.body.contains("Session timeout must be a whole number"));
        assertEquals("the stored settings stay", entityId, stored()[0]);

        // The page's metadata button leads to the server's SAML metadata.
        ITSupport.Reply metadata = ITSupport.http("GET", "/saml/metadata", null, null, null, null);
        assertEquals(200, metadata.status);
        assertTrue(metadata.body, metadata.body.contains("EntityDescriptor"));
    }

    @Test
    public void savesAnUploadedMetadataFileAndKeystore() throws Exception
    {
        Browser browser = new Browser(SetUpServerData.ADMIN, SetUpServerData.ADMIN_PASSWORD);
        // The keystore is written with the same store password that the form and the KeyStore load
        // below use.
        Path file = Files.createTempDirectory("j10").resolve("idp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12",
                "-storepass", "secret123", "-alias", "idp", "-keyalg", "RSA", "-dname", "CN=idp.test", "-validity", "30").inheritIO().start();
        // A nonzero exit code means keytool wrote no keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());
        byte[] keystore = Files.readAllBytes(file);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(keystore), "secret123".toCharArray());
        // The metadata carries the keystore's own certificate as the IdP signing key, so the
        // document and the keystore agree.
        byte[] metadata = ("<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.test/\"><IDPSSODescriptor"
                + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><KeyDescriptor use=\"signing\"><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<X509Data><X509Certificate>" + Base64.getEncoder().encodeToString(store.getCertificate("idp").getEncoded()) + "</X509Certificate></X509Data></KeyInfo>"
                + "</KeyDescriptor><SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.test/sso\"/>"
                + "</IDPSSODescriptor></EntityDescriptor>").getBytes(StandardCharsets.UTF_8);

        Browser.Page valid = browser.postFiles("/sso.html", new String[] {"id", "0", "ajaxAction", "AJAX_ACTION_VALIDATE_IDP_METADATA_FILE"}, "FIELD_SOURCE_FILE", "idp.xml", metadata);
        assertEquals(200, valid.status);
        // An empty errors element is the validator's answer for acceptable metadata.
        assertTrue(valid.body, valid.body.contains("<errors/>"));
        // The store password is sent along with the file, since the keystore must be opened before
        // its keys can be listed; the alias "idp" given to keytool must appear.
        Browser.Page keys = browser.postFiles("/sso.html", new String[] {"id", "0", "ajaxAction", "AJAX_ACTION_GET_UPLOADED_CERT_KEYS", "FIELD_KEYSTORE_PASSWORD", "secret123"},
                "FIELD_SSO_KEYSTORE_FILE", "idp.p12", keystore);
        assertTrue(keys.body, keys.body.contains("<key>idp</key>"));

        String[] keystoreFields = {"FIELD_KEYSTORE_PASSWORD", "secret123", "FIELD_KEY_NAME", "idp", "FIELD_KEY_PASSWORD", "secret123"};
        // Snapshot of the row before the refused Save, compared column by column afterwards.
        String[] before = stored();
        Browser.Page bad = browser.postFiles("/sso.html", form("https://jss.example/bad", "480", "FILE", "UPLOADED", keystoreFields),
                "FIELD_SOURCE_FILE", "bad.xml", "not metadata".getBytes(StandardCharsets.UTF_8), "FIELD_SSO_KEYSTORE_FILE", "idp.p12", keystore);
        assertEquals(200, bad.status);
        // The error is rendered right after the file input it belongs to.
        assertTrue(bad.body, bad.body.contains("name=\"FIELD_SOURCE_FILE\"> <span class=\"error\">The metadata is not valid SAML metadata</span>"));
        assertEquals("a refused file stores nothing", Arrays.asList(before), Arrays.asList(stored()));

        String entityId = "https://jss.example/" + System.nanoTime();
        Browser.Page saved = browser.postFiles("/sso.html", form(entityId, "480", "FILE", "UPLOADED", keystoreFields),
                "FIELD_SOURCE_FILE", "idp.xml", metadata, "FIELD_SSO_KEYSTORE_FILE", "idp.p12", keystore);
        assertEquals(saved.body, 302, saved.status);
        String[] row = stored();
        // The stored blob lengths must equal the uploaded byte counts, showing that both files
        // were saved whole; the metadata file name is kept as well.
        assertEquals(Arrays.asList(entityId, "UPLOADED", "1", "" + keystore.length, "idp.xml", "" + metadata.length), Arrays.asList(row));
    }

    /**
     * Builds the Save form as alternating name/value strings and appends the varargs after the
     * fixed ones. For example, 26 fixed strings plus the 6 of keystoreFields give 32.
     */
    private static String[] form(String entityId, String timeout, String metadataSource, String certificate, String... more)
    {
        String[] form = {"id", "0", "action", "Save", "FIELD_ENABLED_JSS", "on", "FIELD_NAMEID_MAPPING", "1", "FIELD_SELECT_PROVIDER", "Okta",
            "FIELD_ENTITY_ID", entityId, "FIELD_SELECT_METADATA_SOURCE", metadataSource, "FIELD_SOURCE_URL", "https://idp.example/metadata",
            "FIELD_SELECT_CERTIFICATE", certificate, "FIELD_SESSION_TIMEOUT", timeout, "FIELD_SSO_USER_MAPPING_SAML", "NameID",
            "FIELD_GROUP_MAPPING_ATTRIBUTE_NAME", "groups", "FIELD_GROUP_MAPPING_RDN_KEY", "CN"};
        String[] all = Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }

    private static String[] stored() throws Exception
    {
        // The assertion on rs.next() fails the test when the table is empty; only the first row is
        // read.
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT saml_entity_id, saml_keystore_setup_type, is_enabled_jss, LENGTH(saml_keystore),"
                    + " saml_federationMetadataFileName, LENGTH(saml_federationMetadataFile) FROM sso_settings");
            assertTrue(rs.next());
            // Every column is read as a string, so the enabled flag and the LENGTH results are
            // compared with strings such as "1".
            return new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)};
        }
    }
}
