/*
 * Records Self Service VPP content installs on Mac computers, one row per object id, object type,
 * computer UUID and adam id, and counts the recorded installs for an object type. Both methods
 * prepare statements through DataSource, close the statement and result set together in finally,
 * and rethrow SQLException wrapped in RuntimeException.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SelfServiceMetricHelper
{
    /**
     * Simple logger for this class
     */
    private static final Logger jamfLog = Logger.getLogger(SelfServiceMetricHelper.class);

    /**
     * This checks before it inserts. It first looks for a row matching all four values and inserts
     * only when none exists. Calling it twice with the same values leaves a single row.
     */
    public void addSelfServiceVppInstallMetric(int id, int type, String udid, long adamId)
    {
        String existsSql = "SELECT * from ssmacos_vpp_content_installed where object_id = ? AND object_type = ? AND computer_uuid = ? AND adam_id = ? LIMIT 1";
        String insertSql = "INSERT INTO ssmacos_vpp_content_installed (object_id, object_type, computer_uuid, adam_id) VALUES (?, ?, ?, ?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(existsSql);
            ps.setInt(1, id);
            ps.setInt(2, type);
            ps.setString(3, udid);
            ps.setLong(4, adamId);
            rs = ps.executeQuery();

            if (!rs.next())
            {
                // Closes the query statement and rs before reassigning ps; the finally block
                // closes this insert statement.
                DataSource.closeResultSet(ps, rs);
                // Cleared so the finally block, which closes ps and rs together, closes only the
                // insert statement and not the result set that was already closed.
                rs = null;
                ps = DataSource.prepareStatementForExecute(insertSql);
                ps.setInt(1, id);
                ps.setInt(2, type);
                ps.setString(3, udid);
                ps.setLong(4, adamId);
                ps.execute();
            }
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Returns 0 when the query gives back no row.
     */
    public int getSelfServiceInstalledCountByType(int type)
    {
        int count = 0;
        String sql = "SELECT COUNT(*) from ssmacos_vpp_content_installed where object_type = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, type);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                // The label "COUNT(*)" matches the unaliased expression in the select list.
                count = rs.getInt("COUNT(*)");
            }
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }
}
