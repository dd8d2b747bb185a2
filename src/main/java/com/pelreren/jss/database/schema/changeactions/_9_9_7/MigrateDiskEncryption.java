/*
 * Sets file_vault_2_certificate_id to NULL on every file_vault_2 row whose value is -1 or 0, in a
 * single UPDATE that runs after the change actions. It returns true on success, logs and returns
 * false on any exception, and closes the statement either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.97", order = VersionActionOrder.AFTER_CHANGE_ACTIONS)
public class MigrateDiskEncryption extends DatabaseVersionAction
{
    private static Logger jamfLog = Logger.getLogger(MigrateDiskEncryption.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;

        try
        {
            // Rows with any other certificate id, including rows already NULL, are left as they
            // are.
            String STATEMENT_MIGRATE = "UPDATE file_vault_2"
                    + " SET file_vault_2_certificate_id=?"
                    + " WHERE file_vault_2_certificate_id IN (-1, 0);";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            ps.setObject(1, null); // set the ID to null so that none have their old certs associated anymore
            DataSource.execute(ps);

            return succeeded;
        }
        catch (Exception e)
        {
            succeeded = false;
            jamfLog.error("Error migrating disk encryptions", e);
            return succeeded;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
