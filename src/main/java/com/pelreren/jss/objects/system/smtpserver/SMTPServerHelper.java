/*
 * Loads the outgoing mail server settings from smtp_server into an immutable SMTPServer, which
 * SendMail reads before each send. Only enabled rows with a non-empty host count. Nothing is
 * cached, so each call queries the database.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the SMTP server the server sends its mail through: the one row of smtp_server.
 */
public class SMTPServerHelper
{
    private static final Logger jamfLog = Logger.getLogger(SMTPServerHelper.class);

    /** Where mail goes and whom it comes from. */
    public static class SMTPServer
    {
        private final String host;
        private final int port;
        private final String senderAddress;
        private final String senderName;

        /**
         * Package-private, so only this package builds these objects.
         */
        SMTPServer(String host, int port, String senderAddress, String senderName)
        {
            this.host = host;
            this.port = port;
            this.senderAddress = senderAddress;
            this.senderName = senderName;
        }

        public String getHost()
        {
            return host;
        }

        public int getPort()
        {
            return port;
        }

        public String getSenderAddress()
        {
            return senderAddress;
        }

        public String getSenderName()
        {
            return senderName;
        }
    }

    /** The enabled SMTP server with a host, or null when none is set up. */
    public static SMTPServer getSMTPServer()
    {
        return DataSource.runSelect("SELECT host, port, sender_email_address, sender_display_name FROM smtp_server WHERE enabled=1 AND host<>''", jamfLog, new RsFunction<SMTPServer>()
        {
            @Override
            public SMTPServer apply(ResultSet rs) throws SQLException
            {
                // Only the first qualifying row is used. A null result set or no row gives null.
                if (rs == null || !rs.next())
                {
                    return null;
                }
                return new SMTPServer(rs.getString("host"), rs.getInt("port"), rs.getString("sender_email_address"), rs.getString("sender_display_name"));
            }
        });
    }

    public static boolean isSMTPServerConfigured()
    {
        // Runs the full query; this is true exactly when getSMTPServer() would return a server.
        return getSMTPServer() != null;
    }
}
