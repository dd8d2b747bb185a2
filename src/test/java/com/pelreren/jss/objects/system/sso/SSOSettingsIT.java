package com.pelreren.jss.objects.system.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * J10 over HTTP: sso.html saves the identity provider settings with a keystore generated for the
 * session; a setting its validator refuses is not saved and the stored settings stay. The SAML
 * metadata the page links to is served.
 */
public class SSOSettingsIT
{
    @Test
    public void savesTheSettingsWithAGeneratedKeystoreAndRefusesAnInvalidOne() throws Exception
    {
        String user = "misc-j10-" + System.nanoTime();
        ITSupport.createAccount(user, "secret", "Read SSO Settings", "Update SSO Settings");
        Browser browser = new Browser(user, "secret");

        Browser.Page generated = browser.post("/sso.html", "id", "0", "ajaxAction", "AJAX_ACTION_GENERATE_SSO_CERT");
        assertEquals(200, generated.status);
        assertTrue(generated.body, generated.body.contains("CN=localhost"));

        String entityId = "https://jss.example/" + System.nanoTime();
        Browser.Page saved = browser.post("/sso.html", form(entityId, "480"));
        assertEquals(saved.body, 302, saved.status);
        String[] row = stored();
        assertEquals(entityId, row[0]);
        assertEquals("GENERATED", row[1]);
        assertEquals("1", row[2]);
        assertTrue("the keystore is stored", Integer.parseInt(row[3]) > 1000);

        Browser.Page refused = browser.post("/sso.html", form("https://other.example", "soon"));
        assertEquals(200, refused.status);
        assertTrue(refused.body, refused.body.contains("Session timeout must be a whole number"));
        assertEquals("the stored settings stay", entityId, stored()[0]);

        // The page's metadata button leads to the server's SAML metadata.
        ITSupport.Reply metadata = ITSupport.http("GET", "/saml/metadata", null, null, null, null);
        assertEquals(200, metadata.status);
        assertTrue(metadata.body, metadata.body.contains("EntityDescriptor"));
    }

    private static String[] form(String entityId, String timeout)
    {
        return new String[] {"id", "0", "action", "Save", "FIELD_ENABLED_JSS", "on", "FIELD_NAMEID_MAPPING", "1", "FIELD_SELECT_PROVIDER", "Okta",
            "FIELD_ENTITY_ID", entityId, "FIELD_SELECT_METADATA_SOURCE", "URL", "FIELD_SOURCE_URL", "https://idp.example/metadata",
            "FIELD_SELECT_CERTIFICATE", "GENERATED", "FIELD_SESSION_TIMEOUT", timeout, "FIELD_SSO_USER_MAPPING_SAML", "NameID",
            "FIELD_GROUP_MAPPING_ATTRIBUTE_NAME", "groups", "FIELD_GROUP_MAPPING_RDN_KEY", "CN"};
    }

    private static String[] stored() throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT saml_entity_id, saml_keystore_setup_type, is_enabled_jss, LENGTH(saml_keystore) FROM sso_settings");
            assertTrue(rs.next());
            return new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)};
        }
    }
}
