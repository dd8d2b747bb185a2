/*
 * Drives the maintenance screens page over HTTP with accounts made for each test and reads the
 * stored description over JDBC. The first test, holding all four privileges, adds a message, finds
 * it in the list and its read view, edits it and deletes it, checking the row after each save. The
 * second test gives an account only the read privilege: a wrong password fails sign-in, a save by
 * the reader is refused with 403, and an unsigned browser asking for the page is redirected to the
 * sign-in form with the page as its target.
 */
package com.pelreren.jss.objects.startupmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: maintenanceScreens.html lists the messages, adds one, edits it and deletes it;
 * without the privileges the page is refused, and without signing in the browser is sent to the
 * sign-in form.
 */
public class MaintenanceScreensIT
{
    @Test
    public void listsAddsEditsAndDeletesAMessage() throws Exception
    {
        String user = "pages-j5-" + System.nanoTime();
        // All four maintenance page privileges are granted, so every action below is allowed.
        ITSupport.createAccount(user, "secret", "Create Maintenance Pages", "Read Maintenance Pages", "Update Maintenance Pages", "Delete Maintenance Pages");
        Browser browser = new Browser(user, "secret");
        String text = "Back soon " + System.nanoTime();

        // Id -1 asks for a new message; the language code de must come back as German in the list.
        Browser.Page added = browser.post("/maintenanceScreens.html", "id", "-1", "action", "Save", "FIELD_LANGUAGE_CODE", "de", "FIELD_DESCRIPTION", text);
        assertEquals(302, added.status);
        // The regular expression keeps the digits after id=, so a Location ending in "?id=42"
        // gives 42.
        int id = Integer.parseInt(added.header("Location").replaceAll(".*[?&]id=(\\d+).*", "$1"));
        assertEquals(text, description(id));

        Browser.Page list = browser.get("/maintenanceScreens.html");
        assertEquals(200, list.status);
        // The list must link the message to its read view (o=r), with the ampersand escaped in the
        // HTML and the language shown by name.
        assertTrue(list.body.contains("maintenanceScreens.html?id=" + id + "&amp;o=r\">German</a>"));
        assertTrue(browser.get("/maintenanceScreens.html?id=" + id + "&o=r").body.contains(text));

        // The edit changes both language and description; only the description is checked in the
        // database.
        assertEquals(302, browser.post("/maintenanceScreens.html", "id", "" + id, "action", "Save", "FIELD_LANGUAGE_CODE", "fr", "FIELD_DESCRIPTION", text + " edited").status);
        assertEquals(text + " edited", description(id));

        assertEquals(302, browser.post("/maintenanceScreens.html", "id", "" + id, "action", "Delete").status);
        // description() returns null once no row with that id remains.
        assertEquals(null, description(id));
    }

    @Test
    public void refusesAccountsWithoutPrivilegeAndSignedOutBrowsers() throws Exception
    {
        String user = "pages-j5r-" + System.nanoTime();
        ITSupport.createAccount(user, "secret", "Read Maintenance Pages");
        // A wrong password keeps this browser signed out, and its sign-in response must carry 401.
        Browser signedOut = new Browser(user, "wrong");
        assertEquals(401, signedOut.signIn.status);
        Browser reader = new Browser(user, "secret");
        // The account only has Read Maintenance Pages, so a save must be refused with 403.
        assertEquals(403, reader.post("/maintenanceScreens.html", "id", "-1", "action", "Save", "FIELD_LANGUAGE_CODE", "de", "FIELD_DESCRIPTION", "x").status);

        Browser.Page page = signedOut.get("/maintenanceScreens.html");
        assertEquals(302, page.status);
        // The sign-in redirect names the page that was asked for in its then parameter.
        assertTrue(page.header("Location").contains("login.html?then=maintenanceScreens.html"));
    }

    private static String description(int id) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT message_description FROM startup_messages_localized WHERE startup_message_localized_id = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Returns null when no row has the id, which the delete check relies on.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
