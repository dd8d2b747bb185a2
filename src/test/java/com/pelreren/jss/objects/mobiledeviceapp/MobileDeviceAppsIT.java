/*
 * Drives mobileDeviceApps.html over HTTP for an account that holds only the create, read and
 * update privileges for mobile device apps. The test seeds an AppStoreStandIn with a software
 * entry and an iPadSoftware entry, and reuses MacAppsIT.useStore to point the server at it. Each
 * assistant post names its stage in lastStep, and the type choice must come before every search.
 * The test saves the chosen app, checks that a bad configuration plist is rejected, then renames
 * the app and searches for nothing. The store is stopped in a finally block whatever the outcome.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import static com.pelreren.jss.ITSupport.createAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.frontend.Browser;
import com.pelreren.jss.objects.macapp.MacAppsIT;

import org.junit.Test;

import stubs.appstore.AppStoreStandIn;

/**
 * The three-step assistant of mobileDeviceApps.html (type, search, results) finds an app in
 * the App Store stand-in and opens it for editing; saved, it is listed and can be edited; a
 * search that finds nothing says so.
 */
public class MobileDeviceAppsIT
{
    private static final String PASSWORD = "Secret-13";

    @Test
    public void assistantAddsAnAppFromTheStoreAndThePageEditsIt() throws Exception
    {
        // nanoTime makes the names, both store ids and the account unique to this run.
        long n = System.nanoTime();
        String name = "J13 Planner " + n;
        AppStoreStandIn store = new AppStoreStandIn(0).start();
        try
        {
            store.addApp("software", n, name, "Pelreren Mobile", "com.example.j13.planner", "2.0");
            // An iPad entry with the same name prefix, which the search results must include.
            store.addApp("iPadSoftware", n + 1, name + " HD", "Pelreren Mobile", "com.example.j13.plannerhd", "2.0");
            MacAppsIT.useStore(store);
            String admin = "j13admin" + n;
            createAccount(admin, PASSWORD, "Create Mobile Device Apps", "Read Mobile Device Apps", "Update Mobile Device Apps");
            Browser browser = new Browser(admin, PASSWORD);

            assertTrue(browser.get("/mobileDeviceAppAssistant.html").body.contains("name=\"type\""));
            // Posting type 0 from the type stage must lead to the search prompt.
            assertTrue(browser.post("/mobileDeviceAppAssistant.html", "lastStep", "STAGE_CHOOSE_TYPE", "type", "0").body.contains("FIELD_SEARCH"));
            Browser.Page results = browser.post("/mobileDeviceAppAssistant.html", "lastStep", "STAGE_SEARCH_PROMPT", "action", "Search", "FIELD_SEARCH", name, "FIELD_STORE", "US");
            // name + "</td>" matches the plain name in its own cell, apart from the HD entry.
            assertTrue(results.body, results.body.contains(name + "</td>") && results.body.contains(name + " HD"));

            // Choosing row 0 of iPhoneResults redirects to the edit page of an app that is not yet
            // saved (id=-1).
            Browser.Page chosen = browser.post("/mobileDeviceAppAssistant.html", "lastStep", "STAGE_SEARCH_RESULTS", "resultSet", "iPhoneResults", "arrayIndex", "0");
            assertEquals(302, chosen.status);
            assertTrue(chosen.header("Location").contains("mobileDeviceApps.html?id=-1&o=u&rfs"));
            Browser.Page form = browser.get("/mobileDeviceApps.html?id=-1&o=u&rfs");
            assertTrue(form.body, form.body.contains("value=\"" + name + "\"") && form.body.contains("com.example.j13.planner"));

            // The app is saved for Self Service deployment, with a dict configuration plist.
            Browser.Page saved = browser.post("/mobileDeviceApps.html", "id", "-1", "rfs", "", "action", "Save", "FIELD_DISPLAY_NAME_FOR_APP_STORE", name,
                "FIELD_VERSION_FOR_APP_STORE", "2.0", "FIELD_BUNDLE_ID_FOR_APP_STORE", "com.example.j13.planner", "appUrl", store.getUrl() + "app/id" + n,
                "deployment", "selfservice", "FIELD_CONFIGURATION_PLIST", "<dict><key>server</key><string>j13</string></dict>");
            assertEquals(saved.body, 302, saved.status);
            // Takes the new id from the redirect; if no id= is present, replaceAll returns the
            // Location unchanged.
            String id = saved.header("Location").replaceAll(".*id=(\\d+).*", "$1");
            assertTrue(browser.get("/mobileDeviceApps.html").body.contains(name));

            // A plist whose root is <array/> is refused: the page is rendered again with status
            // 200 and "Incorrect format" instead of redirecting.
            Browser.Page bad = browser.post("/mobileDeviceApps.html", "id", id, "action", "Save", "FIELD_DISPLAY_NAME_FOR_APP_STORE", name, "FIELD_VERSION_FOR_APP_STORE", "",
                "FIELD_BUNDLE_ID_FOR_APP_STORE", "com.example.j13.planner", "appUrl", "x", "FIELD_CONFIGURATION_PLIST", "<array/>");
            assertTrue(bad.body, bad.status == 200 && bad.body.contains("Incorrect format"));
            // The same save with <dict/> is accepted; the empty version must leave 2.0 in place.
            Browser.Page renamed = browser.post("/mobileDeviceApps.html", "id", id, "action", "Save", "FIELD_DISPLAY_NAME_FOR_APP_STORE", name + " Pro",
                "FIELD_VERSION_FOR_APP_STORE", "", "FIELD_BUNDLE_ID_FOR_APP_STORE", "com.example.j13.planner", "appUrl", "x", "FIELD_CONFIGURATION_PLIST", "<dict/>");
            assertEquals(renamed.body, 302, renamed.status);
            String shown = browser.get("/mobileDeviceApps.html?id=" + id + "&o=r").body;
            assertTrue(shown, shown.contains("value=\"" + name + " Pro\"") && shown.contains("value=\"2.0\"") && shown.contains("will be removed from all mobile devices"));

            browser.get("/mobileDeviceAppAssistant.html");
            // The type must be chosen again before the search prompt accepts a query.
            browser.post("/mobileDeviceAppAssistant.html", "lastStep", "STAGE_CHOOSE_TYPE", "type", "0");
            Browser.Page none = browser.post("/mobileDeviceAppAssistant.html", "lastStep", "STAGE_SEARCH_PROMPT", "action", "Search", "FIELD_SEARCH", "no such app " + n);
            assertTrue(none.body, none.body.contains("No apps were found"));
        }
        finally
        {
            store.stop();
        }
    }
}
