package com.pelreren.jss.objects.computermanagementframework.clientsecurity;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the client communication security settings.
 */
public class ClientSecurityHelper
{
    private static final Logger jamfLog = Logger.getLogger(ClientSecurityHelper.class);

    /** The stored settings (the one row of client_security); the defaults when none are stored. */
    public static ClientSecurity getJSSClientSecurity()
    {
        ClientSecurity settings = DataSource.runSelect("SELECT * FROM client_security", jamfLog, new RsFunction<ClientSecurity>()
        {
            @Override
            public ClientSecurity apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read. A null or empty result gives null, which becomes the
                // defaults below.
                return rs != null && rs.next() ? new ClientSecurity(rs) : null;
            }
        });
        // Callers never get null.
        return settings == null ? new ClientSecurity() : settings;
    }
}
