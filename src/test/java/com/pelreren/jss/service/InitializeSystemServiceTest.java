package com.pelreren.jss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.service.InitializeSystemService;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * J56: setting up a new server rejects a missing parameter, and stops at the activation-code check,
 * which refuses a code it cannot verify, before anything is written.
 */
public class InitializeSystemServiceTest
{
    private static final String STORED = "SELECT CONCAT_WS('|', (SELECT COUNT(*) FROM accounts), (SELECT COUNT(*) FROM policies),"
            + " (SELECT COUNT(*) FROM mobile_device_groups), (SELECT COUNT(*) FROM eula_acceptance),"
            + " (SELECT CONCAT('code:', activation_code, institution_name) FROM activation_code WHERE activation_code_id=0),"
            + " (SELECT CONCAT('url:', https) FROM jss_server_url WHERE jss_server_url_id=0))";

    @Test
    public void rejectsAMissingParameterAndAnUnverifiableCodeWritingNothing() throws Exception
    {
        MockServletContext servletContext = WebappContext.start();
        assertNull(servletContext.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
        InitializeSystemService service = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(InitializeSystemService.class);
        try (Connection db = ITSupport.jdbc())
        {
            Statement sql = db.createStatement();
            // Setting up is only open to a server without accounts: the stored ones step aside meanwhile.
            sql.execute("CREATE TEMPORARY TABLE j56_accounts AS SELECT * FROM accounts");
            sql.execute("DELETE FROM accounts");
            try
            {
                String before = stored(sql);
                assertRejected(service, null, "Institution name required");
                assertRejected(service, "J56 School", "The activation code cannot be verified");
                assertEquals(before, stored(sql));
            }
            finally
            {
                sql.execute("INSERT INTO accounts SELECT * FROM j56_accounts");
            }
        }
    }

    private static void assertRejected(InitializeSystemService service, String institution, String reason) throws Exception
    {
        try
        {
            service.initialize("J56-UNVERIFIABLE-CODE", institution, "j56admin" + System.nanoTime(), "j56 secret", "j56@localhost",
                    Locale.ENGLISH, "https://j56.example:8443/", true, "127.0.0.1");
            fail("initialized with " + institution);
        }
        catch (ValidationException e)
        {
            if (!e.getMessage().startsWith(reason))
            {
                throw e;
            }
        }
    }

    private static String stored(Statement sql) throws Exception
    {
        ResultSet rs = sql.executeQuery(STORED);
        rs.next();
        return rs.getString(1);
    }
}
