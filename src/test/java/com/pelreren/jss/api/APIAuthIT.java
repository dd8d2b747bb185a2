/*
 * Exercises the /JSSResource API over HTTP with basic auth: ITSupport.http takes method, path,
 * content type, body, user and password, and the tests compare the returned status. Accounts are
 * created per run with unique names, given privileges directly or through site rows written by
 * JDBC, and then checked for 200, 401, 403 or 404, separating failed authentication (401) from
 * missing privileges (403).
 */
package com.pelreren.jss.api;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.SetUpServerData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Over HTTP: /JSSResource checks basic auth through JSSVerifier, and the account's privileges
 * (those of its current site for a site account) decide what it may do; an administrator holds
 * every privilege.
 */
public class APIAuthIT
{
    private static final String PASSWORD = "Secret-23";

    @Test
    public void basicAuthIsCheckedAndPrivilegesDecideWrites() throws Exception
    {
        // The nanoTime suffix keeps user names unique across runs; the '@' is there so the
        // URL-encoded form can be tried below.
        String reader = "j23@reader" + System.nanoTime();
        // The account gets exactly one privilege, which allows reading webhooks but not writing
        // them.
        createAccount(reader, PASSWORD, "Read Webhooks");

        assertEquals(200, http("GET", "/JSSResource/webhooks", null, null, reader, PASSWORD).status);
        // The verifier URL-decodes the user name.
        assertEquals(200, http("GET", "/JSSResource/webhooks", null, null, reader.replace("@", "%40"), PASSWORD).status);
        assertEquals(401, http("GET", "/JSSResource/webhooks", null, null, reader, "wrong").status);
        assertEquals(401, http("GET", "/JSSResource/webhooks", null, null, null, null).status);

        ITSupport.Reply write = http("POST", "/JSSResource/webhooks", "application/xml", "<webhook><name>j23</name></webhook>", reader, PASSWORD);
        // The credentials are valid, so the refusal is 403 for the missing write privilege, not
        // 401.
        assertEquals(403, write.status);
    }

    @Test
    public void siteAccountWorksWithThePrivilegesOfItsSite() throws Exception
    {
        String siteUser = "j23site" + System.nanoTime();
        // Both accounts start with no privileges; only the first gets one, on the new site, below.
        int accountID = createAccount(siteUser, PASSWORD);
        int withoutPrivileges = createAccount(siteUser + "none", PASSWORD);
        try (Connection db = ITSupport.jdbc())
        {
            // The generated site id is read from the keys so the privilege row can point at this
            // site.
            PreparedStatement site = db.prepareStatement("INSERT INTO sites (site_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            site.setString(1, siteUser);
            site.executeUpdate();
            ResultSet keys = site.getGeneratedKeys();
            keys.next();
            PreparedStatement privilege = db.prepareStatement("INSERT INTO account_privileges (account_id, site_id, privilege) VALUES (?,?,'Read Webhooks')");
            privilege.setInt(1, accountID);
            privilege.setInt(2, keys.getInt(1));
            privilege.executeUpdate();
            // Both accounts move to access level 1, under which the expected statuses below follow
            // the privileges held on the site.
            db.createStatement().executeUpdate("UPDATE accounts SET access_level=1 WHERE account_id IN (" + accountID + "," + withoutPrivileges + ")");
        }

        assertEquals(200, http("GET", "/JSSResource/webhooks", null, null, siteUser, PASSWORD).status);
        // A site account with no privileges on its site is not let in.
        assertEquals(401, http("GET", "/JSSResource/webhooks", null, null, siteUser + "none", PASSWORD).status);
        // The site grants only reading, so a delete is refused with 403.
        assertEquals(403, http("DELETE", "/JSSResource/webhooks/id/1", null, null, siteUser, PASSWORD).status);
    }

    @Test
    public void seededAdministratorHoldsEveryPrivilege() throws Exception
    {
        String admin = SetUpServerData.ADMIN;
        String password = SetUpServerData.ADMIN_PASSWORD;
        assertEquals(200, http("GET", "/JSSResource/webhooks", null, null, admin, password).status);
        assertEquals(200, http("GET", "/JSSResource/macapplications", null, null, admin, password).status);
        assertEquals(200, http("GET", "/JSSResource/mobiledeviceapplications", null, null, admin, password).status);
        // 404 rather than 403 shows the privilege check passed and only the missing record, an id
        // assumed not to exist, is reported.
        assertEquals(404, http("DELETE", "/JSSResource/diskencryptionconfigurations/id/99999", null, null, admin, password).status);
    }
}
