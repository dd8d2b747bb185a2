/*
 * Overwrites the check_now_button and check_enrollment_message columns of
 * enrollment_process_localized_strings with the English defaults from a freshly built
 * EnrollmentProcessText, and reports any failure through the boolean result instead of throwing.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_2;

import com.pelreren.jss.core.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

@VersionChange(version = "9.63")
public class MigrateEnrollmentTextCheckNow extends DatabaseVersionAction
{

    Logger jamfLog = Logger.getLogger(MigrateEnrollmentTextCheckNow.class);

    @Override
    public boolean process()
    {
        boolean output = true;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // With no WHERE clause, every language row gets the same English text; an empty table
            // has nothing to change.
            String SQL_STRING = "UPDATE enrollment_process_localized_strings" + " SET " +
                    "check_now_button=?, check_enrollment_message=?;";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            EnrollmentProcessText text = new EnrollmentProcessText();
            text.setEnglishDefaults();

            ps.setString(1, text.getCheckNowButton());
            ps.setString(2, text.getCheckEnrollmentMessage());

            DataSource.execute(ps);

        }
        catch (Throwable t)
        {
            jamfLog.error("Error updating enrollment_process_localized_strings", t);
            // Any Throwable, including one raised while building the defaults, is logged and
            // turned into a false return.
            output = false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }
}
