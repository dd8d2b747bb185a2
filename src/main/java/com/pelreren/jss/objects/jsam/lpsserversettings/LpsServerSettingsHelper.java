/*
 * Keeps each JSAM's LDAP proxy server settings and its listener list in two tables, with a version
 * number that moves on every change. create and update set the version (1, or one more than
 * before) and hand off to write, which stores the settings row and then replaces all of the JSAM's
 * listener rows with the object's list. lookup works the other way, reading the settings rows
 * first and then each one's listeners. The single-listener methods add or remove one row directly
 * after calling raiseVersion, which creates a version-1 settings row when the JSAM has none;
 * delete removes listeners before the settings row.
 */
package com.pelreren.jss.objects.jsam.lpsserversettings;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores each JSAM's LDAP proxy settings in "lps_server_settings" (one row per JSAM, keyed by its
 * ID) and its listeners in "lps_connection_settings". Every create or update raises the settings
 * version, so the JSAM is sent the new settings at its next check-in.
 */
@Component
public class LpsServerSettingsHelper extends CRUDHelper<LpsServerSettings>
{
    private static final Logger jamfLog = Logger.getLogger(LpsServerSettingsHelper.class);

    /**
     * Columns are read by name in lookup; read appends a WHERE clause to this base query and
     * getAllLpsServerSettings uses it as it stands.
     */
    private static final String SELECT_SETTINGS = "SELECT jsam_id, version, server_start_timeout_seconds, server_shutdown_timeout_seconds, transfer_thread_start_timeout_seconds, transfer_thread_shutdown_timeout_seconds FROM lps_server_settings";

    public LpsServerSettingsHelper()
    {
        super(new LpsServerSettings());
    }

    public List<LpsServerSettings> getAllLpsServerSettings()
    {
        // -1 tells lookup to bind no parameter, so every JSAM's settings come back, each with its
        // listeners loaded.
        return lookup(SELECT_SETTINGS, -1);
    }

    /**
     * Returns null when the JSAM has no LDAP proxy settings.
     */
    public LpsServerSettings findForJsam(Jsam jsam)
    {
        return read(jsam.getID());
    }

    @Override
    protected LpsServerSettings read(int jsamId)
    {
        // Only the first match is returned, and an empty list gives null, which findForJsam passes
        // on.
        List<LpsServerSettings> found = lookup(SELECT_SETTINGS + " WHERE jsam_id = ?", jsamId);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    protected boolean create(LpsServerSettings settings)
    {
        // Any version already on the object is replaced, so a newly stored settings row starts at
        // 1.
        settings.setVersion(1);
        // jsam_id is listed last so the parameters line up with the UPDATE's: write binds version
        // at 1, the four timeouts at 2 to 5 and the JSAM ID at 6 for both statements.
        return write("INSERT INTO lps_server_settings (version, server_start_timeout_seconds, server_shutdown_timeout_seconds, transfer_thread_start_timeout_seconds, transfer_thread_shutdown_timeout_seconds, jsam_id) VALUES (?, ?, ?, ?, ?, ?)", settings);
    }

    @Override
    protected boolean update(LpsServerSettings settings)
    {
        // Example: an object read with version 3 is stored as 4; one whose version column was NULL
        // (read back as null) is stored as 1.
        settings.setVersion(settings.getVersion() == null ? 1 : settings.getVersion() + 1);
        return write("UPDATE lps_server_settings SET version = ?, server_start_timeout_seconds = ?, server_shutdown_timeout_seconds = ?, transfer_thread_start_timeout_seconds = ?, transfer_thread_shutdown_timeout_seconds = ? WHERE jsam_id = ?", settings);
    }

    @Override
    protected boolean delete(LpsServerSettings settings)
    {
        PreparedStatement ps = null;
        try
        {
            // Listeners are deleted first, so none are left behind for a JSAM whose settings row
            // is gone; any exception is logged and reported as false.
            deleteConnections(settings.getID());
            ps = DataSource.prepareStatementForExecute("DELETE FROM lps_server_settings WHERE jsam_id = ?");
            ps.setInt(1, settings.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting LDAP proxy settings for JSAM " + settings.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Adds a proxy listener on the JSAM for one LDAP server and returns its ID (-1 when it could
     * not be stored). The JSAM's settings version goes up, so it is sent the listener.
     */
    public int addLpsConnectionSettings(Integer jsamId, String lpsBindAddress, int lpsBindPort, String ldapServerAddress, int ldapServerPort, boolean ldaps)
    {
        PreparedStatement ps = null;
        try
        {
            // The version is raised before the insert, so if raising throws nothing is inserted
            // and -1 is returned; a JSAM without a settings row gets one at version 1 here.
            raiseVersion(jsamId);
            ps = DataSource.prepareStatementForAutoID("INSERT INTO lps_connection_settings (jsam_id, lps_bind_address, lps_bind_port, ldap_server_address, ldap_server_port, ldaps) VALUES (?, ?, ?, ?, ?, ?)");
            ps.setInt(1, jsamId);
            ps.setString(2, lpsBindAddress);
            ps.setInt(3, lpsBindPort);
            ps.setString(4, ldapServerAddress);
            ps.setInt(5, ldapServerPort);
            ps.setBoolean(6, ldaps);
            // The value returned is the key the database gave the new row, which
            // findLpsConnectionSettings and removeLpsConnectionSettings take.
            return DataSource.executeInsertAndReturnAutoID(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Error adding an LDAP proxy connection to JSAM " + jsamId, e);
            return -1;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /** Removes a proxy listener; its JSAM's settings version goes up. */
    public void removeLpsConnectionSettings(Integer lpsConnectionSettingsId)
    {
        // The JSAM must be looked up while the listener row still exists; an unknown ID returns
        // here without raising any version.
        Integer jsamId = lookupJsamIdForLpsConnectionSettingsId(lpsConnectionSettingsId);
        if (jsamId == null)
        {
            return;
        }
        try
        {
            raiseVersion(jsamId);
        }
        catch (SQLException e)
        {
            // A failed version raise is only logged; the listener is still deleted below.
            jamfLog.error("Error raising the LDAP proxy settings version of JSAM " + jsamId, e);
        }
        DataSource.runQuery("DELETE FROM lps_connection_settings WHERE lps_connection_settings_id = ?", jamfLog, lpsConnectionSettingsId);
    }

    /** The proxy listener with this ID, or null. */
    public LpsConnectionSettings findLpsConnectionSettings(Integer lpsConnectionSettingsId)
    {
        return DataSource.runSelect("SELECT lps_connection_settings_id, lps_bind_address, lps_bind_port, ldap_server_address, ldap_server_port, ldaps FROM lps_connection_settings WHERE lps_connection_settings_id = ?", jamfLog, new RsFunction<LpsConnectionSettings>()
        {
            @Override
            public LpsConnectionSettings apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read; no row gives null.
                return rs != null && rs.next() ? readConnection(rs) : null;
            }
        }, lpsConnectionSettingsId);
    }

    /** The JSAM that holds the proxy listener, or null when there is none with this ID. */
    public Integer lookupJsamIdForLpsConnectionSettingsId(Integer lpsConnectionSettingsId)
    {
        return DataSource.runSelect("SELECT jsam_id FROM lps_connection_settings WHERE lps_connection_settings_id = ?", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                // No matching row gives null rather than 0, so a missing listener is told apart
                // from a real JSAM ID.
                return rs != null && rs.next() ? rs.getInt("jsam_id") : null;
            }
        }, lpsConnectionSettingsId);
    }

    public boolean lpsConnectionsExistForJsam(int jsamId)
    {
        // Boolean.TRUE.equals turns a null from runSelect into false, the same as an empty result.
        return Boolean.TRUE.equals(DataSource.runSelect("SELECT 1 FROM lps_connection_settings WHERE jsam_id = ? LIMIT 1", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next();
            }
        }, jsamId));
    }

    /** Raises the JSAM's settings version, storing version 1 for a JSAM without settings. */
    private static void raiseVersion(int jsamId) throws SQLException
    {
        // Example: a row at version 2 becomes 3. When no row matches, execute reports 0 updated
        // rows and the method falls through to the INSERT below.
        PreparedStatement ps = DataSource.prepareStatementForExecute("UPDATE lps_server_settings SET version = version + 1 WHERE jsam_id = ?");
        try
        {
            ps.setInt(1, jsamId);
            if (DataSource.execute(ps) > 0)
            {
                return;
            }
        }
        finally
        {
            // The UPDATE statement is closed here before ps is reused for the INSERT.
            DataSource.closeStatement(ps);
        }
        // The new row is given only jsam_id and version; its timeout columns get no values here.
        ps = DataSource.prepareStatementForExecute("INSERT INTO lps_server_settings (jsam_id, version) VALUES (?, 1)");
        try
        {
            ps.setInt(1, jsamId);
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> metrics = new ArrayList<>();
        // The count goes through getAllLpsServerSettings, so it counts settings rows (loading
        // their listeners too), and the empty value means the bucket covers all objects of the
        // type.
        metrics.add(new FreqWrapper(LpsServerSettings.class.getSimpleName(), "", getAllLpsServerSettings().size()));
        return metrics;
    }

    /**
     * Writes the settings row, then replaces the stored connections with the object's list.
     */
    private boolean write(String sql, LpsServerSettings settings)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // create and update, the only callers, set the version just before, so unboxing it
            // here never meets null.
            ps.setInt(1, settings.getVersion());
            // Null timeouts are stored as SQL NULL through setInteger rather than as 0.
            setInteger(ps, 2, settings.getServerStartTimeoutSeconds());
            setInteger(ps, 3, settings.getServerShutdownTimeoutSeconds());
            setInteger(ps, 4, settings.getTransferThreadStartTimeoutSeconds());
            setInteger(ps, 5, settings.getTransferThreadShutdownTimeoutSeconds());
            ps.setInt(6, settings.getID());
            DataSource.execute(ps);
            // Closed and nulled before the loop so the finally block only closes a statement still
            // open.
            DataSource.closeStatement(ps);
            ps = null;

            // Listener rows are replaced wholesale: an empty list leaves the JSAM with none, and
            // listeners added with addLpsConnectionSettings but absent from the object's list are
            // dropped.
            deleteConnections(settings.getID());
            for (LpsConnectionSettings connection : settings.getConnectionSettings())
            {
                ps = DataSource.prepareStatementForExecute("INSERT INTO lps_connection_settings (jsam_id, lps_bind_address, lps_bind_port, ldap_server_address, ldap_server_port, ldaps) VALUES (?, ?, ?, ?, ?, ?)");
                ps.setInt(1, settings.getID());
                ps.setString(2, connection.getLpsBindAddress());
                setInteger(ps, 3, connection.getLpsBindPort());
                ps.setString(4, connection.getLdapServerAddress());
                setInteger(ps, 5, connection.getLdapServerPort());
                ps.setBoolean(6, connection.isLdaps());
                DataSource.execute(ps);
                DataSource.closeStatement(ps);
                ps = null;
            }
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error saving LDAP proxy settings for JSAM " + settings.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private static void deleteConnections(int jsamId) throws SQLException
    {
        PreparedStatement ps = DataSource.prepareStatementForExecute("DELETE FROM lps_connection_settings WHERE jsam_id = ?");
        try
        {
            ps.setInt(1, jsamId);
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private static void setInteger(PreparedStatement ps, int index, Integer value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(index, Types.INTEGER);
        }
        else
        {
            ps.setInt(index, value);
        }
    }

    private static LpsConnectionSettings readConnection(ResultSet rs) throws SQLException
    {
        LpsConnectionSettings connection = new LpsConnectionSettings(rs.getInt("lps_connection_settings_id"));
        connection.setLpsBindAddress(rs.getString("lps_bind_address"));
        connection.setLpsBindPort(rs.getInt("lps_bind_port"));
        connection.setLdapServerAddress(rs.getString("ldap_server_address"));
        connection.setLdapServerPort(rs.getInt("ldap_server_port"));
        connection.setLdaps(rs.getBoolean("ldaps"));
        return connection;
    }

    private static Integer getInteger(ResultSet rs, String column) throws SQLException
    {
        // getInt gives 0 for SQL NULL, so wasNull is checked to return null instead, mirroring
        // setInteger.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Runs a settings query (with the JSAM ID as its one parameter when jsamId is not -1) and loads
     * each row's connections.
     */
    private List<LpsServerSettings> lookup(String sql, int jsamId)
    {
        List<LpsServerSettings> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // -1 means the query has no placeholder to bind.
            if (jsamId != -1)
            {
                ps.setInt(1, jsamId);
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                LpsServerSettings settings = new LpsServerSettings(rs.getInt("jsam_id"));
                settings.setVersion(getInteger(rs, "version"));
                settings.setServerStartTimeoutSeconds(getInteger(rs, "server_start_timeout_seconds"));
                settings.setServerShutdownTimeoutSeconds(getInteger(rs, "server_shutdown_timeout_seconds"));
                settings.setTransferThreadStartTimeoutSeconds(getInteger(rs, "transfer_thread_start_timeout_seconds"));
                settings.setTransferThreadShutdownTimeoutSeconds(getInteger(rs, "transfer_thread_shutdown_timeout_seconds"));
                result.add(settings);
            }
            // The settings result set is closed before the per-JSAM listener queries open their
            // own; nulling the references keeps finally from closing them a second time.
            DataSource.closeResultSet(ps, rs);
            rs = null;
            ps = null;

            for (LpsServerSettings settings : result)
            {
                // Listeners are added to each settings object in ascending ID order.
                ps = DataSource.prepareStatementForExecuteQuery("SELECT lps_connection_settings_id, lps_bind_address, lps_bind_port, ldap_server_address, ldap_server_port, ldaps FROM lps_connection_settings WHERE jsam_id = ? ORDER BY lps_connection_settings_id");
                ps.setInt(1, settings.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    settings.getConnectionSettings().add(readConnection(rs));
                }
                DataSource.closeResultSet(ps, rs);
                rs = null;
                ps = null;
            }
        }
        catch (Exception e)
        {
            // On error the list holding whatever was read before the failure is still returned;
            // callers get no exception.
            jamfLog.error("Error looking up LDAP proxy settings", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }
}
