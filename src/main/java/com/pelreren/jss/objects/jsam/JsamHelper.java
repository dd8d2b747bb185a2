/*
 * Keeps infrastructure manager servers in the jsams table with plain JDBC through DataSource,
 * supplying the create, read, update and delete steps that CRUDHelper calls, plus lookups by name
 * order, UUID and name clash. Each method prepares a statement, runs it, and closes it in a
 * finally block, so a failure is logged and becomes null, false or a shorter list rather than an
 * exception. Every select reads the same COLUMNS list, so the Jsam(ResultSet) constructor sees the
 * same shape whichever lookup built it.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores infrastructure manager servers in the "jsams" table.
 */
@Component
public class JsamHelper extends CRUDHelper<Jsam>
{
    private static final Logger jamfLog = Logger.getLogger(JsamHelper.class);
    /**
     * Shared by every SELECT here, so a column added for Jsam(rs) must be added once, here, and in
     * the INSERT and UPDATE lists as needed.
     */
    private static final String COLUMNS = "jsam_id, name, last_checkin_epoch, uuid, operating_system, os_version, last_reported_ip, checkin_interval_seconds, hostname";

    public JsamHelper()
    {
        super(new Jsam());
    }

    public List<Jsam> getJsamServers()
    {
        List<Jsam> jsams = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT " + COLUMNS + " FROM jsams ORDER BY name");
            rs = DataSource.executeQuery(ps);
            // Rows come back sorted by name, and each becomes one Jsam in that order.
            while (rs.next())
            {
                jsams.add(new Jsam(rs));
            }
        }
        catch (Exception e)
        {
            // On failure the rows read before the error stay in the list, so callers get a
            // possibly shorter list, never null.
            jamfLog.error("Error looking up infrastructure managers", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return jsams;
    }

    /**
     * The server that checks in under this UUID, or null.
     */
    public Jsam getJsamByUUID(String uuid)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT " + COLUMNS + " FROM jsams WHERE uuid = ?");
            ps.setString(1, uuid);
            rs = DataSource.executeQuery(ps);
            // The Jsam is built from the current row before the finally block closes the result
            // set; a missing UUID and a failed query both give null.
            return rs.next() ? new Jsam(rs) : null;
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up infrastructure manager " + uuid, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * The server with this ID, or null (also for a null ID).
     */
    public Jsam getJsamById(Integer id)
    {
        // The null check comes first because read takes a primitive int, and unboxing a null id
        // would throw.
        return id == null ? null : read(id);
    }

    /**
     * True when another server already has the server's name.
     */
    public boolean nameExists(Jsam jsam)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Excluding the server's own id lets an existing server keep its name on update
            // without counting as a clash with itself.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT jsam_id FROM jsams WHERE name = ? AND jsam_id <> ?");
            ps.setString(1, jsam.getName());
            ps.setInt(2, jsam.getID());
            rs = DataSource.executeQuery(ps);
            return rs.next();
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up infrastructure manager " + jsam.getName(), e);
            // A failed lookup reports no clash, so the caller cannot tell an error from a free
            // name.
            return false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean create(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            // The auto-id statement lets the generated jsam_id be read back after the insert.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO jsams (name, last_checkin_epoch, uuid, operating_system, os_version, "
                    + "last_reported_ip, checkin_interval_seconds, hostname) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setString(1, jsam.getName());
            ps.setLong(2, jsam.getLastCheckinEpoch());
            ps.setString(3, jsam.getUdid());
            ps.setString(4, jsam.getOperatingSystem());
            ps.setString(5, jsam.getOsVersion());
            ps.setString(6, jsam.getLastReportedIp());
            // setObject lets the driver choose the SQL type from the value's runtime class.
            ps.setObject(7, jsam.getCheckinIntervalSeconds());
            ps.setString(8, jsam.getHostname());
            // The new key is stored on the object, so later update and delete calls on the same
            // instance address the inserted row.
            jsam.setID(DataSource.executeInsertAndReturnAutoID(ps));
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating infrastructure manager", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected Jsam read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT " + COLUMNS + " FROM jsams WHERE jsam_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            return rs.next() ? new Jsam(rs) : null;
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading infrastructure manager " + id, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean update(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            // Only these six columns change; uuid and hostname keep whatever the insert wrote.
            ps = DataSource.prepareStatementForExecute("UPDATE jsams SET name = ?, last_checkin_epoch = ?, operating_system = ?, os_version = ?, "
                    + "last_reported_ip = ?, checkin_interval_seconds = ? WHERE jsam_id = ?");
            ps.setString(1, jsam.getName());
            ps.setLong(2, jsam.getLastCheckinEpoch());
            ps.setString(3, jsam.getOperatingSystem());
            ps.setString(4, jsam.getOsVersion());
            ps.setString(5, jsam.getLastReportedIp());
            ps.setObject(6, jsam.getCheckinIntervalSeconds());
            ps.setInt(7, jsam.getID());
            // Returns true whenever the statement runs without error, even if no row has this id.
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating infrastructure manager " + jsam.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM jsams WHERE jsam_id = ?");
            ps.setInt(1, jsam.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting infrastructure manager " + jsam.getID(), e);
            return false;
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
        // One metric holds the server count under the class's simple name; it is 0 if the lookup
        // fails, since getJsamServers then returns an empty list.
        metrics.add(new FreqWrapper(Jsam.class.getSimpleName(), "", getJsamServers().size()));
        return metrics;
    }
}
