/*
 * Persists LDAP servers in ldap_servers and loads them back as LDAPServer objects. READER turns
 * each row into a server and decrypts the bind password. values() lists a server's fields in
 * COLUMNS order and encrypts the password again, which keeps the SQL column lists and parameter
 * arrays in step. The static getLDAPServers() serves the lookup and form code, while the CRUD
 * overrides are reached through the shared INSTANCE.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Stores LDAP servers in ldap_servers; the bind password is kept encrypted.
 */
public class LDAPServerHelper extends CRUDHelper<LDAPServer>
{
    private static final Logger jamfLog = Logger.getLogger(LDAPServerHelper.class);
    private static final LDAPServerHelper INSTANCE = new LDAPServerHelper();
    /**
     * values() must list fields in this order, and the insert has one placeholder per column (13).
     * Adding a column means changing both.
     */
    private static final String COLUMNS = "name, hostname, port, use_ssl, bind_dn, bind_password, search_base, username_attribute, realname_attribute, email_attribute, phone_attribute, position_attribute, lps_connection_settings_id";

    private static final RsFunction<List<LDAPServer>> READER = new RsFunction<List<LDAPServer>>()
    {
        @Override
        public List<LDAPServer> apply(ResultSet rs) throws SQLException
        {
            List<LDAPServer> servers = new ArrayList<LDAPServer>();
            // A null result set gives an empty list.
            while (rs != null && rs.next())
            {
                LDAPServer s = new LDAPServer();
                s.setID(rs.getInt("ldap_server_id"));
                s.setName(rs.getString("name"));
                s.setHostname(rs.getString("hostname"));
                s.setPort(rs.getInt("port"));
                s.setUseSSL(rs.getBoolean("use_ssl"));
                s.setBindDN(rs.getString("bind_dn"));
                s.setBindPassword(SpringBridge.beans().getPasswordHelper().decryptPassword(rs.getString("bind_password")));
                s.setSearchBase(rs.getString("search_base"));
                s.setUsernameAttribute(rs.getString("username_attribute"));
                s.setRealnameAttribute(rs.getString("realname_attribute"));
                s.setEmailAttribute(rs.getString("email_attribute"));
                s.setPhoneAttribute(rs.getString("phone_attribute"));
                s.setPositionAttribute(rs.getString("position_attribute"));
                // JDBC getInt returns 0 for a NULL column, so a stored NULL reads as 0, not as the
                // field's default of -1.
                s.setLpsConnectionSettingsId(rs.getInt("lps_connection_settings_id"));
                servers.add(s);
            }
            return servers;
        }
    };

    public LDAPServerHelper()
    {
        super(new LDAPServer());
    }

    public static LDAPServerHelper getInstance()
    {
        return INSTANCE;
    }

    public static List<LDAPServer> getLDAPServers()
    {
        // Every call runs the query. A null result becomes an empty list, so callers can loop
        // without a null check.
        List<LDAPServer> servers = DataSource.runSelect("SELECT ldap_server_id, " + COLUMNS + " FROM ldap_servers ORDER BY name", jamfLog, READER);
        return servers == null ? new ArrayList<LDAPServer>() : servers;
    }

    public static boolean haveLDAPServersConfigured()
    {
        return !getLDAPServers().isEmpty();
    }

    private static Object[] values(LDAPServer s, Object... extra)
    {
        List<Object> v = new ArrayList<Object>();
        v.add(s.getName());
        v.add(s.getHostname());
        v.add(s.getPort());
        v.add(s.isUseSSL());
        v.add(s.getBindDN());
        // The password is encrypted on every write, since READER decrypts it on read; the object
        // holds it in plain text.
        v.add(SpringBridge.beans().getPasswordHelper().encryptPassword(s.getBindPassword()));
        v.add(s.getSearchBase());
        v.add(s.getUsernameAttribute());
        v.add(s.getRealnameAttribute());
        v.add(s.getEmailAttribute());
        v.add(s.getPhoneAttribute());
        v.add(s.getPositionAttribute());
        v.add(s.getLpsConnectionSettingsId());
        // Extra values follow the 13 column values, which lets update append the ID for its WHERE
        // clause.
        for (Object o : extra)
        {
            v.add(o);
        }
        return v.toArray();
    }

    @Override
    protected boolean create(final LDAPServer server)
    {
        return DataSource.runInsert("INSERT INTO ldap_servers (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // The generated key is written back, so after a successful insert the server's ID
                // is no longer -1.
                server.setID(id);
                return null;
            }
        }, values(server));
    }

    @Override
    protected LDAPServer read(int id)
    {
        List<LDAPServer> servers = DataSource.runSelect("SELECT ldap_server_id, " + COLUMNS + " FROM ldap_servers WHERE ldap_server_id=?", jamfLog, READER, id);
        return servers == null || servers.isEmpty() ? null : servers.get(0);
    }

    @Override
    protected boolean update(LDAPServer server)
    {
        // replace turns "name, hostname, ..." into "name=?, hostname=?, ...", and the appended =?
        // covers the last column. values() then supplies 13 values plus the ID.
        return DataSource.runQuery("UPDATE ldap_servers SET " + COLUMNS.replace(",", "=?,") + "=? WHERE ldap_server_id=?", jamfLog, values(server, server.getID()));
    }

    @Override
    protected boolean delete(LDAPServer server)
    {
        return DataSource.runQuery("DELETE FROM ldap_servers WHERE ldap_server_id=?", jamfLog, server.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Gives one count per use_ssl value, for example 2 with SSL and 5 without.
        return buildFrequencyDistributionList("SELECT use_ssl AS metricType, COUNT(*) AS cnt FROM ldap_servers GROUP BY use_ssl");
    }
}
