package com.pelreren.jss.objects.users.migration;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Tells whether the location data of devices has been moved into user objects; before that,
 * pages edit the location fields directly instead of users.
 */
public class UserMigrationHelper
{
    private static final Logger jamfLog = Logger.getLogger(UserMigrationHelper.class);

    /** True once the migration was recorded as complete in user_migration_status. */
    public static boolean hasUserMigrationOccurred()
    {
        Boolean done = DataSource.runSelect("SELECT migration_complete FROM user_migration_status", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                // Only the first row counts. No row, a null result set or a NULL column gives
                // false, since getBoolean returns false for NULL.
                return rs != null && rs.next() && rs.getBoolean("migration_complete");
            }
        });
        // A null from runSelect counts as not migrated.
        return done != null && done;
    }
}
