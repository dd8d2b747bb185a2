/*
 * Overwrites the logout_button column in every row of enrollment_process_localized_strings with
 * the English default from a new EnrollmentProcessText. It prepares, binds, executes and closes
 * the same way the other enrollment text migrations do, and returns false on any failure.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.core.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

@VersionChange(version = "9.9.3")
public class MigrateEnrollmentTextLogOut extends DatabaseVersionAction
{

    Logger jamfLog = Logger.getLogger(MigrateEnrollmentTextLogOut.class);

    @Override
    public boolean process()
    {
        boolean output = true;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // No WHERE clause, so rows for other languages also receive the English label.
            String SQL_STRING = "UPDATE enrollment_process_localized_strings" + " SET " +
                    "logout_button=?;";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            EnrollmentProcessText text = new EnrollmentProcessText();
            text.setEnglishDefaults();

            ps.setString(1, text.getLogoutButton());

            DataSource.execute(ps);

        }
        catch (Throwable t)
        {
            jamfLog.error("Error updating enrollment_process_localized_strings", t);
            // The failure is logged and reported as false, and the finally block still releases
            // the statement.
            output = false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }
}
