package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the check-in settings of managed computers.
 */
public class ClientCheckInHelper
{
    private static final Logger jamfLog = Logger.getLogger(ClientCheckInHelper.class);

    /** The stored settings (the one row of client_check_in); the defaults when none are stored. */
    public static ClientCheckIn getClientCheckIn()
    {
        // The callback gets the result set and builds at most one settings object from it.
        ClientCheckIn settings = DataSource.runSelect("SELECT * FROM client_check_in", jamfLog, new RsFunction<ClientCheckIn>()
        {
            @Override
            public ClientCheckIn apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read. A null or empty result gives null, which becomes the
                // defaults below.
                return rs != null && rs.next() ? new ClientCheckIn(rs) : null;
            }
        });
        // Callers never get null.
        return settings == null ? new ClientCheckIn() : settings;
    }
}
