/*
 * Exercises the education settings page over HTTP through Browser, logged in as a new account
 * holding only the two education settings privileges. Each post to eduFeatureSettings.html carries
 * id 0 and an action. storedPhotoServer reads the saved state straight from edu_feature_settings,
 * which shows that a refused save leaves the earlier URL in place. The last steps insert an ASM
 * instance by SQL and call the page's AJAX actions with its id.
 */
package com.pelreren.jss.edu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Over HTTP: eduFeatureSettings.html saves the settings, refuses an enabled photo server
 * without a URL, answers "Test" with the photo server test page, and answers the ASM sync status as
 * XML, where a manual sync of an ASM instance shows as started.
 */
public class EduFeatureSettingsIT
{
    @Test
    public void savesTestsRefusesAndSyncs() throws Exception
    {
        // nanoTime makes the account name new on each run.
        String user = "edu-j11-" + System.nanoTime();
        ITSupport.createAccount(user, "secret", "Read Education Settings", "Update Education Settings");
        Browser browser = new Browser(user, "secret");
        // The photo server URL points at the server's own healthCheck page, so the Test action
        // reaches a page that answers.
        String photos = ITSupport.BASE + "/healthCheck.html";

        Browser.Page saved = browser.post("/eduFeatureSettings.html", "id", "0", "action", "Save", "FIELD_ENABLE_EDUCATION_PROFILE", "true",
                "FIELD_ENABLE_PHOTO_SERVER", "true", "FIELD_PHOTO_SERVER_URL", photos);
        // A save that succeeds redirects with 302; a refused save stays on the page with 200.
        assertEquals(302, saved.status);
        assertEquals(photos, storedPhotoServer());

        // The photo server is enabled with a blank URL, which must be refused with an error on the
        // page.
        Browser.Page refused = browser.post("/eduFeatureSettings.html", "id", "0", "action", "Save", "FIELD_ENABLE_PHOTO_SERVER", "true", "FIELD_PHOTO_SERVER_URL", " ");
        assertEquals(200, refused.status);
        assertTrue(refused.body, refused.body.contains("class=\"error\""));
        assertEquals(photos, storedPhotoServer());

        Browser.Page test = browser.post("/eduFeatureSettings.html", "id", "0", "action", "Test");
        assertEquals(302, test.status);
        // Test redirects to eduFeatureSettingsTest.html for the same id.
        assertTrue(test.header("Location"), test.header("Location").endsWith("eduFeatureSettingsTest.html?id=0&o=r"));
        Browser.Page result = browser.get("/eduFeatureSettingsTest.html?id=0&o=r");
        assertTrue(result.body, result.body.contains("The photo server answered HTTP 200"));

        int asmId;
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO apple_school_manager_instances (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, "J11 " + user);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            asmId = keys.getInt(1);
        }
        Browser.Page manual = browser.get("/eduFeatureSettings.html?id=0&ajaxAction=AJAX_ACTION_MANUAL_ASM_LINK&asmId=" + asmId);
        assertEquals(200, manual.status);
        // Right after the manual link the instance shows as active, with no sync run yet and one
        // pending.
        assertTrue(manual.body, manual.body.contains("<asm><id>" + asmId + "</id><sync_active>1</sync_active><last_sync>Never</last_sync><next_sync>Sync pending</next_sync></asm>"));
        Browser.Page status = browser.get("/eduFeatureSettings.html?id=0&ajaxAction=AJAX_ACTION_ASM_SYNC_STATUS");
        assertTrue(status.body, status.body.contains("<asm><id>" + asmId + "</id><sync_active>1</sync_active>"));
    }

    private static String storedPhotoServer() throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            // Returns the URL only while the photo server is enabled, and null otherwise.
            ResultSet rs = db.createStatement().executeQuery("SELECT photos_server_url FROM edu_feature_settings WHERE enable_photos_server = 1");
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
