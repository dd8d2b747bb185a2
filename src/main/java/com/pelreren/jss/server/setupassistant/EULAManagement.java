package com.pelreren.jss.server.setupassistant;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.DateUtils;

import org.apache.log4j.Logger;

/**
 * Records who accepted the licence agreement, from which address and when (eula_acceptance).
 */
public class EULAManagement
{
    private static final Logger jamfLog = Logger.getLogger(EULAManagement.class);

    public static void markEULAAccepted(String username, String ipAddress)
    {
        // Each acceptance adds a row, so a repeated acceptance adds another row and replaces
        // nothing. The time is DateUtils.now().
        DataSource.runQuery("INSERT INTO eula_acceptance (username, ip_address, accepted_epoch) VALUES (?,?,?)", jamfLog, username, ipAddress, DateUtils.now());
    }
}
