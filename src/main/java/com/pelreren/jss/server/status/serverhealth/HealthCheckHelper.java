/*
 * Probes the database with a trivial query and reports the connection state as a set of health
 * flags. The only flag this check can add is DBConnectionConfigError, so the result is either
 * empty or holds just that one flag.
 */
package com.pelreren.jss.server.status.serverhealth;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.Set;

/**
 * Checks a running server: an empty set means healthy.
 */
public class HealthCheckHelper
{
    public Set<JSSHealth> checkHealth()
    {
        Set<JSSHealth> health = EnumSet.noneOf(JSSHealth.class);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT 1");
            rs = DataSource.executeQuery(ps);
            // A missing result set, or one with no row, counts as unreachable, the same as a
            // thrown error.
            if (rs == null || !rs.next())
            {
                health.add(JSSHealth.DBConnectionConfigError);
            }
        } catch (Exception e)
        {
            health.add(JSSHealth.DBConnectionConfigError);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return health;
    }
}
