package com.pelreren.jss.objects.computermanagementframework.clientsecurity;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * How computers and the server trust each other.
 */
public class ClientSecurity
{
    private boolean enableCertificateCommunication;
    private boolean enablePushNotifications;
    private boolean certificateValid;
    /**
     * 0 with the defaults constructor, as are all the flags false.
     */
    private int maxClockSkew;

    /** The defaults, used when no settings are stored. */
    ClientSecurity()
    {
    }

    /**
     * Each flag is true only for the stored value 1; NULL reads as false, and a NULL skew as 0.
     */
    ClientSecurity(ResultSet rs) throws SQLException
    {
        enableCertificateCommunication = rs.getInt("enable_certificate_communication") == 1;
        enablePushNotifications = rs.getInt("enable_push_notifications") == 1;
        certificateValid = rs.getInt("certificate_must_be_valid") == 1;
        maxClockSkew = rs.getInt("max_clock_skew");
    }

    /** Whether computers sign their messages with their certificate. */
    public boolean isEnableCertificateCommunication()
    {
        return enableCertificateCommunication;
    }

    public boolean isEnablePushNotifications()
    {
        return enablePushNotifications;
    }

    /** Whether a computer's certificate must be valid. */
    public boolean isCertificateValid()
    {
        return certificateValid;
    }

    /** Minutes a message's time may differ from the server's. */
    public int getMaxClockSkew()
    {
        return maxClockSkew;
    }
}
