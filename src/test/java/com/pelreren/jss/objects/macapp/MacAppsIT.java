/*
 * Drives the Mac app pages over HTTP as an account that holds only the create, read and update Mac
 * App Store app privileges. The test seeds an AppStoreStandIn with one macSoftware entry and one
 * software entry, and points the server's store settings at it through useStore. It then walks the
 * assistant from search to chosen result, saves the prefilled form, renames the saved app and
 * searches for a name that matches nothing. The edit form at id=-1 shows the app picked in the
 * previous post, so the requests only work in this order. The store is stopped in a finally block
 * whatever the outcome.
 */
package com.pelreren.jss.objects.macapp;

import static com.pelreren.jss.ITSupport.createAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import stubs.appstore.AppStoreStandIn;

/**
 * The new-app assistant of macApps.html searches the App Store stand-in and opens the chosen
 * app for editing; saved, it is listed and can be edited; a search that finds nothing says so.
 */
public class MacAppsIT
{
    /**
     * Shared by createAccount and the Browser so that the new account can sign in with it.
     */
    private static final String PASSWORD = "Secret-12";

    /** Points the server's App Store search at the stand-in. */
    public static void useStore(AppStoreStandIn store) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            // Every existing row is deleted first so that the table holds exactly one store URL,
            // the one inserted next.
            db.createStatement().executeUpdate("DELETE FROM itunes_store_settings");
            PreparedStatement ps = db.prepareStatement("INSERT INTO itunes_store_settings (store_url) VALUES (?)");
            ps.setString(1, store.getUrl());
            ps.executeUpdate();
        }
    }

    @Test
    public void assistantAddsAnAppFromTheStoreAndThePageEditsIt() throws Exception
    {
        // nanoTime makes the app name, both store ids (n and n + 1) and the account name unique to
        // this run, so rows left by earlier runs cannot satisfy the assertions.
        long n = System.nanoTime();
        String name = "J12 Writer " + n;
        // Started before useStore, which reads its URL through getUrl.
        AppStoreStandIn store = new AppStoreStandIn(0).start();
        try
        {
            store.addApp("macSoftware", n, name, "Pelreren Tools", "com.example.j12.writer", "3.1");
            // An iPhone entry with the same name prefix; the results check below requires the Mac
            // search to leave it out.
            store.addApp("software", n + 1, name + " for iPhone", "Pelreren Tools", "com.example.j12.phone", "1.0");
            useStore(store);
            String admin = "j12admin" + n;
            createAccount(admin, PASSWORD, "Create Mac App Store Apps", "Read Mac App Store Apps", "Update Mac App Store Apps");
            Browser browser = new Browser(admin, PASSWORD);

            assertTrue(browser.get("/macAppAssistant.html").body.contains("FIELD_SEARCH"));
            // lastStep names the stage this form claims to come from, so the server handles it as
            // a search submitted from the prompt.
            Browser.Page results = browser.post("/macAppAssistant.html", "lastStep", "STAGE_SEARCH_PROMPT", "action", "Search", "FIELD_SEARCH", "J12 Writer " + n, "FIELD_STORE", "US");
            assertTrue(results.body, results.body.contains(name) && results.body.contains("Pelreren Tools") && !results.body.contains("for iPhone"));

            // Choosing row 0 of macAppResults answers 302 to the edit page of an app that is not
            // yet saved (id=-1), rather than rendering a page.
            Browser.Page chosen = browser.post("/macAppAssistant.html", "lastStep", "STAGE_SEARCH_RESULTS", "resultSet", "macAppResults", "arrayIndex", "0");
            assertEquals(302, chosen.status);
            String edit = chosen.header("Location");
            assertTrue(edit, edit.contains("macApps.html?id=-1&o=u&rfs"));
            Browser.Page form = browser.get("/macApps.html?id=-1&o=u&rfs");
            // The /app/id + n check shows that the app URL on the form is built from the store id
            // given to addApp.
            assertTrue(form.body, form.body.contains("value=\"" + name + "\"") && form.body.contains("com.example.j12.writer") && form.body.contains("/app/id" + n));

            Browser.Page saved = browser.post("/macApps.html", "id", "-1", "rfs", "", "action", "Save", "FIELD_DISPLAY_NAME", name, "FIELD_VERSION", "3.1",
                "FIELD_BUNDLE_ID_FOR_APP_STORE", "com.example.j12.writer", "appUrl", store.getUrl() + "app/id" + n, "isFree", "on", "FIELD_INSTALL_BUTTON_TEXT", "Get");
            assertEquals(saved.body, 302, saved.status);
            String read = saved.header("Location");
            // Takes the new id from the redirect: for a Location ending in macApps.html?id=42&o=r
            // the regex yields 42. If no id= is present, replaceAll returns the whole string
            // unchanged.
            String id = read.replaceAll(".*id=(\\d+).*", "$1");
            assertTrue(browser.get("/macApps.html").body.contains(name));

            // FIELD_VERSION is empty here, yet the read view below must still show 3.1, so an
            // empty version keeps the stored one.
            Browser.Page renamed = browser.post("/macApps.html", "id", id, "action", "Save", "FIELD_DISPLAY_NAME", name + " Pro", "FIELD_VERSION", "",
                "FIELD_BUNDLE_ID_FOR_APP_STORE", "com.example.j12.writer", "appUrl", store.getUrl() + "app/id" + n, "FIELD_INSTALL_BUTTON_TEXT", "Get");
            assertEquals(renamed.body, 302, renamed.status);
            String shown = browser.get("/macApps.html?id=" + id + "&o=r").body;
            assertTrue(shown, shown.contains("value=\"" + name + " Pro\"") && shown.contains("value=\"3.1\"") && shown.contains("value=\"Get\""));

            // A fresh GET reopens the assistant before the second search post.
            browser.get("/macAppAssistant.html");
            Browser.Page none = browser.post("/macAppAssistant.html", "lastStep", "STAGE_SEARCH_PROMPT", "action", "Search", "FIELD_SEARCH", "no such app " + n);
            assertTrue(none.body, none.body.contains("No apps were found"));
        }
        finally
        {
            store.stop();
        }
    }
}
