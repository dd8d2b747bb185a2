/*
 * Looks up one computer group by ID and builds the class matching its is_smart flag, so callers
 * get a SmartComputerGroup for smart rows.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Reads computer groups from computer_groups; smart groups come back as SmartComputerGroup.
 */
public class ComputerGroupHelper
{
    private static final Logger jamfLog = Logger.getLogger(ComputerGroupHelper.class);

    /**
     * Returns null when no group has this ID.
     */
    public static ComputerGroup getComputerGroupByID(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT computer_group_id, computer_group_name, is_smart FROM computer_groups WHERE computer_group_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                String name = rs.getString("computer_group_name");
                // The smart group returned has no criteria loaded; recalculateMembership reads
                // them from the database by ID itself.
                return rs.getBoolean("is_smart") ? new SmartComputerGroup(id, name) : new ComputerGroup(id, name);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading computer group " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Reached both when no row matches and after a logged error, so a null result does not
        // tell the two apart.
        return null;
    }
}
