/*
 * Drives logging.html through a logged-in Browser. A bare GET is redirected to the read view of
 * record 0, and two Saves first set and then clear debug mode. The order of steps matters: the
 * downloaded log must still hold the "Turning debug mode on." line written by the first Save, and
 * the unchecked box only shows after the second Save.
 */
package com.pelreren.jss.objects.system.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import org.junit.Test;

/**
 * Over HTTP: logging.html switches DEBUG on and off (the page reads the live log4j level back)
 * and downloads the server's log file.
 */
public class LoggingIT
{
    /**
     * The checkbox markup that the read view renders while debug is on; its absence after the
     * second Save shows that debug was cleared.
     */
    private static final String DEBUG_CHECKED = "name=\"FIELD_DEBUG_MODE\" checked";

    @Test
    public void switchesDebugAndDownloadsTheLog() throws Exception
    {
        String user = "pages-j9-" + System.nanoTime();
        ITSupport.createAccount(user, "secret", "Read Change Management", "Update Change Management");
        Browser browser = new Browser(user, "secret");

        Browser.Page list = browser.get("/logging.html");
        assertEquals(302, list.status);
        assertTrue(list.header("Location").endsWith("logging.html?id=0&o=r"));

        assertEquals(302, browser.post("/logging.html", "id", "0", "action", "Save", "FIELD_DEBUG_MODE", "on").status);
        assertTrue(browser.get("/logging.html?id=0&o=r").body.contains(DEBUG_CHECKED));
        // Leaving FIELD_DEBUG_MODE out of the Save is how an unchecked box is posted, so this post
        // turns debug off.
        assertEquals(302, browser.post("/logging.html", "id", "0", "action", "Save").status);
        Browser.Page page = browser.get("/logging.html?id=0&o=r");
        assertFalse(page.body.contains(DEBUG_CHECKED));
        assertTrue(page.body.contains("Turning debug mode off."));

        Browser.Page download = browser.post("/logging.html", "id", "0", "action", "Download");
        assertEquals(200, download.status);
        assertEquals("attachment;filename=\"JSS.log\"", download.header("Content-Disposition"));
        assertTrue(download.body.contains("Turning debug mode on."));

        // The page answers an action it does not handle with 400 instead of a page.
        assertEquals(400, browser.post("/logging.html", "id", "0", "action", "Purge").status);
    }
}
