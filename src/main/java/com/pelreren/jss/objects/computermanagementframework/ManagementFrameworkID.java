package com.pelreren.jss.objects.computermanagementframework;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A counter of changes to what managed computers must fetch, kept in the single row of
 * management_framework; computers compare it with the value they last saw.
 */
public class ManagementFrameworkID
{
    /**
     * Synchronized so that two calls in this JVM can't both find the table empty and each insert a
     * row.
     */
    public static synchronized void incrementID() throws SQLException
    {
        PreparedStatement ps = DataSource.prepareStatementForExecute("UPDATE management_framework SET framework_id=framework_id+1");
        try
        {
            // An update that touched a row means the increment is done; zero rows means the table
            // is empty.
            if (DataSource.execute(ps) > 0)
            {
                return;
            }
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // The first increment on an empty table starts the counter at 1.
        ps = DataSource.prepareStatementForExecute("INSERT INTO management_framework (framework_id) VALUES (?)");
        try
        {
            ps.setInt(1, 1);
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
