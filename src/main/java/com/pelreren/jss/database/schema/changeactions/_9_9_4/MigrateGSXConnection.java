/*
 * Rewrites gsx_connection so that it holds only the first row a plain SELECT returns. It reads
 * that row, binds its eleven columns to an INSERT, truncates the table, then inserts the row back,
 * so any other rows are dropped. With an empty table nothing is changed and the result is true.
 * The action is ordered BEFORE_CHANGE_ACTIONS, and a failure at any stage is logged and returned
 * as false.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

@VersionChange(version = "9.94", order = VersionActionOrder.BEFORE_CHANGE_ACTIONS)
public class MigrateGSXConnection extends DatabaseVersionAction {
    private static Logger jamfLog = Logger.getLogger(MigrateGSXConnection.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;

        PreparedStatement gsxQueryPreparedStatement = null;
        ResultSet rs = null;

        try
        {
            // SELECT * has no ORDER BY, so the database decides which row comes first.
            String STATEMENT_MIGRATE = "SELECT * FROM gsx_connection";
            gsxQueryPreparedStatement = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            rs = DataSource.executeQuery(gsxQueryPreparedStatement);
            // rs.next() is called only once, so at most one row is carried over.
            if (rs.next())
            {
                try
                {
                    STATEMENT_MIGRATE = "TRUNCATE TABLE gsx_connection";
                    // This statement is never closed.
                    PreparedStatement gsxTruncatePreparedStatement = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                    try
                    {
                        String STATEMENT_INSERT = "INSERT INTO gsx_connection (enabled, account_no, shipto_no, username, password, password_encrypted, language, time_zone, region, uri, auth_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // The INSERT lists no key column, so any key is left to the table's
                        // defaults.
                        PreparedStatement gsxUpdatePreparedStatement = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

                        // enabled is copied as an int and every other column as a string, so
                        // password and password_encrypted pass through unchanged.
                        gsxUpdatePreparedStatement.setInt(1, rs.getInt("enabled"));
                        gsxUpdatePreparedStatement.setString(2, rs.getString("account_no"));
                        gsxUpdatePreparedStatement.setString(3, rs.getString("shipto_no"));
                        gsxUpdatePreparedStatement.setString(4, rs.getString("username"));
                        gsxUpdatePreparedStatement.setString(5, rs.getString("password"));
                        gsxUpdatePreparedStatement.setString(6, rs.getString("password_encrypted"));
                        gsxUpdatePreparedStatement.setString(7, rs.getString("language"));
                        gsxUpdatePreparedStatement.setString(8, rs.getString("time_zone"));
                        gsxUpdatePreparedStatement.setString(9, rs.getString("region"));
                        gsxUpdatePreparedStatement.setString(10, rs.getString("uri"));
                        gsxUpdatePreparedStatement.setString(11, rs.getString("auth_type"));

                        // The table is emptied only after the old first row's values have been
                        // bound to the insert above.
                        DataSource.execute(gsxTruncatePreparedStatement);

                        //Re-insert the first existing row into the emptied table
                        DataSource.execute(gsxUpdatePreparedStatement);
                    }
                    catch (Exception e)
                    {
                        // If the truncate succeeded but the insert throws, the table stays empty
                        // and false is returned.
                        succeeded = false;
                        jamfLog.error("Error inserting GSX Connection into the database.", e);
                    }
                } catch (Exception e)
                {
                    succeeded = false;
                    // This handler covers only preparing the truncate statement; it logs at debug
                    // level and does not pass the exception to the logger.
                    jamfLog.debug("Error truncating gsx settings");
                }
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating gsx settings", e);
        }
        finally
        {
            // Closes the SELECT statement on every path through the method.
            DataSource.closeStatement(gsxQueryPreparedStatement);
        }

        return succeeded;
    }
}
