/*
 * Seeds a manager row in jsams over JDBC and creates an account with read and update privileges.
 * One Browser session then loads the list page, posts a valid save and posts two invalid ones.
 * nameAndInterval reads the row back after the saves, so the database rather than the page decides
 * whether a save took effect.
 */
package com.pelreren.jss.objects.jsam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: infrastructureManagers.html lists the managers and saves a new name and check-in
 * interval; an interval outside 1-900 is refused and nothing is stored.
 */
public class InfrastructureManagersIT
{
    @Test
    public void listsManagersAndSavesNameAndInterval() throws Exception
    {
        long n = System.nanoTime();
        int id = storeJsam("IM " + n, "im-" + n + ".local");
        String user = "pages-j7-" + n;
        ITSupport.createAccount(user, "secret", "Read Infrastructure Managers", "Update Infrastructure Managers");
        Browser browser = new Browser(user, "secret");

        // The expected link has its ampersand escaped as &amp; in the list HTML.
        assertTrue(browser.get("/infrastructureManagers.html").body.contains("infrastructureManagers.html?id=" + id + "&amp;o=r\">IM " + n + "</a>"));

        // A successful save answers with a 302 redirect; 900 is the upper bound and is accepted.
        assertEquals(302, browser.post("/infrastructureManagers.html", "id", "" + id, "action", "Save", "FIELD_DISPLAY_NAME", "IM " + n + " renamed", "FIELD_RECURRING_CHECK_IN_FREQUENCY", "900").status);
        assertEquals("IM " + n + " renamed/900", nameAndInterval(id));

        // The values 0 and 901 lie just outside 1 to 900 on each side; each answers 200 with the
        // error text, and the name "other" must not be stored either.
        for (String interval : new String[] {"0", "901"})
        {
            Browser.Page refused = browser.post("/infrastructureManagers.html", "id", "" + id, "action", "Save", "FIELD_DISPLAY_NAME", "other", "FIELD_RECURRING_CHECK_IN_FREQUENCY", interval);
            assertEquals(200, refused.status);
            assertTrue(refused.body.contains(JsamHTMLResponse.ERROR_CHECK_IN_OUT_OF_RANGE));
        }
        assertEquals("IM " + n + " renamed/900", nameAndInterval(id));
    }

    /**
     * Inserts a manager with the hostname also used as uuid, and returns the generated jsam_id.
     */
    static int storeJsam(String name, String hostname) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO jsams (name, hostname, uuid) VALUES (?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            ps.setString(2, hostname);
            ps.setString(3, hostname);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    /**
     * Returns name and checkin_interval_seconds joined by a slash, for example "IM 42
     * renamed/900".
     */
    private static String nameAndInterval(int id) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT name, checkin_interval_seconds FROM jsams WHERE jsam_id = " + id);
            rs.next();
            return rs.getString(1) + "/" + rs.getString(2);
        }
    }
}
