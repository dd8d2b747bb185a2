/*
 * Drives the setup assistant through InitializeServerThread.processSetupAssistant with posted form
 * data on the started webapp context. For the duration, the test moves the account rows into a
 * temporary table and restores them in finally. It snapshots several stored counts plus the
 * activation code and server URL, then posts once without an institution name and once with a code
 * that cannot be verified. Each post must be forwarded back to the setup JSP with a matching
 * error, and the snapshot must not change.
 */
package com.pelreren.jss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Setting up a new server through the setup assistant rejects a missing parameter, and stops at
 * the activation-code check, which refuses a code it cannot verify, before anything is written; the
 * assistant shows its form again with the reason.
 */
public class InitializeSystemServiceTest
{
    /**
     * Joins with | the four counts and the activation code and server URL of row id 0. CONCAT
     * gives NULL on a NULL column or missing row, and CONCAT_WS skips NULLs, so equal strings
     * before and after mean none of these was written.
     */
    private static final String STORED = "SELECT CONCAT_WS('|', (SELECT COUNT(*) FROM accounts), (SELECT COUNT(*) FROM policies),"
            + " (SELECT COUNT(*) FROM mobile_device_groups), (SELECT COUNT(*) FROM eula_acceptance),"
            + " (SELECT CONCAT('code:', activation_code, institution_name) FROM activation_code WHERE activation_code_id=0),"
            + " (SELECT CONCAT('url:', https) FROM jss_server_url WHERE jss_server_url_id=0))";

    @Test
    public void rejectsAMissingParameterAndAnUnverifiableCodeWritingNothing() throws Exception
    {
        MockServletContext servletContext = WebappContext.start();
        assertNull(servletContext.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
        try (Connection db = ITSupport.jdbc())
        {
            Statement sql = db.createStatement();
            // Setting up is only open to a server without accounts: the stored ones step aside meanwhile.
            sql.execute("CREATE TEMPORARY TABLE j56_accounts AS SELECT * FROM accounts");
            sql.execute("DELETE FROM accounts");
            try
            {
                String before = stored(sql);
                // The empty institution name is reported even though the code is also
                // unverifiable, so the name is checked first.
                assertRejected(servletContext, "", "Institution name required");
                assertRejected(servletContext, "J56 School", "The activation code cannot be verified");
                assertEquals(before, stored(sql));
            }
            finally
            {
                // Puts the saved accounts back even when an assertion fails.
                sql.execute("INSERT INTO accounts SELECT * FROM j56_accounts");
            }
        }
    }

    private static void assertRejected(MockServletContext servletContext, String institution, String reason) throws Exception
    {
        MockHttpServletRequest post = new MockHttpServletRequest(servletContext, "POST", "/");
        post.setParameter("activationCode", "J56-UNVERIFIABLE-CODE");
        post.setParameter("institutionName", institution);
        post.setParameter("username", "j56admin");
        post.setParameter("password", "j56 secret");
        post.setParameter("email", "j56@localhost");
        post.setParameter("jssUrl", "https://j56.example:8443/");
        post.setParameter("eulaAccepted", "true");
        MockHttpServletResponse form = new MockHttpServletResponse();
        // The last argument is passed as "/" like the request path.
        InitializeServerThread.processSetupAssistant(post, form, "/");
        assertEquals("/WEB-INF/jsp/setupAssistant.jsp", form.getForwardedUrl());
        // The actual error text is the assertion message, so a failure shows what the assistant
        // said; only its start has to match the expected reason.
        assertTrue(String.valueOf(post.getAttribute("setupError")), String.valueOf(post.getAttribute("setupError")).startsWith(reason));
    }

    private static String stored(Statement sql) throws Exception
    {
        // One row, one column holding the joined snapshot string.
        ResultSet rs = sql.executeQuery(STORED);
        rs.next();
        return rs.getString(1);
    }
}
