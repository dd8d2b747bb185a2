/*
 * Drives the LDAP server page over HTTP, switching its proxy on, changing its port, sending a bad
 * port and switching it off, and checks the proxy connection rows and version over JDBC. An
 * infrastructure manager row is inserted directly and its generated id is chosen as the proxy
 * server. Each save names the LDAP server by the id taken from the redirect, and connection()
 * formats the stored connection together with the manager's version number, or gives null when the
 * row is gone. A port change must create a new connection row and remove the old one, and
 * switching off must leave the server with connection id -1.
 */
package com.pelreren.jss.objects.system.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: the LDAP proxy part of ldapServers.html adds a proxy connection on the chosen
 * infrastructure manager, replaces it when the port changes, refuses a bad port and removes it
 * when the proxy is switched off; each change raises the manager's proxy settings version.
 */
public class LdapProxyIT
{
    /**
     * Set once per test instance and used in every name and host, so rows from other runs do not
     * clash and helpers can rebuild the expected host.
     */
    private final long n = System.nanoTime();

    @Test
    public void addsReplacesAndRemovesTheProxyConnection() throws Exception
    {
        int jsam;
        try (Connection db = ITSupport.jdbc())
        {
            // The uuid and hostname carry n too; the hostname becomes the bind address of the
            // proxy connection.
            PreparedStatement ps = db.prepareStatement("INSERT INTO jsams (name, hostname, uuid) VALUES (?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, "Proxy " + n);
            ps.setString(2, "proxy-" + n + ".local");
            ps.setString(3, "proxy-" + n);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            jsam = keys.getInt(1);
        }
        String user = "pages-j22-" + n;
        // Create, Read and Update privileges cover adding, viewing and changing the server; no
        // delete is needed.
        ITSupport.createAccount(user, "secret", "Create LDAP Servers", "Read LDAP Servers", "Update LDAP Servers");
        Browser browser = new Browser(user, "secret");

        Browser.Page added = save(browser, "-1", "on", "" + jsam, "1636");
        assertEquals(302, added.status);
        // The digits after id= in the redirect are the new server's id, used for later saves and
        // queries.
        String server = added.header("Location").replaceAll(".*[?&]id=(\\d+).*", "$1");
        int first = connectionOf(server);
        // The bind address and port come from the manager and the form, the target is the server's
        // host and port 389, and the manager's version is 1.
        assertEquals("proxy-" + n + ".local:1636 -> ldap-" + n + ":389 v1", connection(first, jsam));
        // The read view must show the chosen manager as the selected option.
        assertTrue(browser.get("/ldapServers.html?id=" + server + "&o=r").body.contains("<option value=\"" + jsam + "\" selected>Proxy " + n));

        assertEquals(302, save(browser, server, "on", "" + jsam, "1637").status);
        int second = connectionOf(server);
        // Changing the port drops the first connection row entirely instead of updating it.
        assertEquals(null, connection(first, jsam));
        // The version went from 1 to 3 across this one save.
        assertEquals("proxy-" + n + ".local:1637 -> ldap-" + n + ":389 v3", connection(second, jsam));

        // A non-numeric port is refused with the form shown again at status 200, and the server
        // keeps its second connection.
        Browser.Page refused = save(browser, server, "on", "" + jsam, "port");
        assertEquals(200, refused.status);
        assertEquals(second, connectionOf(server));

        // Saving without the proxy fields switches the proxy off; the server then stores -1 as its
        // connection id and the second row is removed.
        assertEquals(302, save(browser, server, null, null, null).status);
        assertEquals(-1, connectionOf(server));
        assertEquals(null, connection(second, jsam));
    }

    /**
     * When useProxy is null the three proxy fields are not sent at all; otherwise all of them are
     * sent with the given values.
     */
    private Browser.Page save(Browser browser, String id, String useProxy, String proxy, String port) throws Exception
    {
        String host = "ldap-" + n;
        if (useProxy == null)
        {
            return browser.post("/ldapServers.html", "id", id, "action", "Save", "FIELD_DISPLAY_NAME", "LDAP", "FIELD_HOSTNAME", host, "FIELD_PORT", "389");
        }
        return browser.post("/ldapServers.html", "id", id, "action", "Save", "FIELD_DISPLAY_NAME", "LDAP", "FIELD_HOSTNAME", host, "FIELD_PORT", "389",
                "FIELD_USE_PROXY_SERVER", useProxy, "FIELD_PROXY_SERVER", proxy, "FIELD_PROXY_PORT", port);
    }

    private static int connectionOf(String server) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            // The server id is the digit string taken from the redirect; the first row's column is
            // returned.
            ResultSet rs = db.createStatement().executeQuery("SELECT lps_connection_settings_id FROM ldap_servers WHERE ldap_server_id = " + server);
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The stored connection as bind address:port -> LDAP server:port and the manager's version. */
    private static String connection(int id, int jsam) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            ResultSet rs = db.createStatement().executeQuery("SELECT c.lps_bind_address, c.lps_bind_port, c.ldap_server_address, c.ldap_server_port, s.version "
                    + "FROM lps_connection_settings c JOIN lps_server_settings s ON s.jsam_id = c.jsam_id WHERE c.lps_connection_settings_id = " + id + " AND c.jsam_id = " + jsam);
            // Returns null when no connection row with that id exists for the manager.
            return rs.next() ? rs.getString(1) + ":" + rs.getInt(2) + " -> " + rs.getString(3) + ":" + rs.getInt(4) + " v" + rs.getInt(5) : null;
        }
    }
}
