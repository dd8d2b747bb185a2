package com.pelreren.jss.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Cleanup of the JDBC connector when the webapp stops.
 */
public class DatabaseConnectorHelper
{
    private static final Logger jamfLog = Logger.getLogger(DatabaseConnectorHelper.class);

    /**
     * Deregisters the JDBC drivers that this webapp's class loader registered, so the stopped
     * webapp's classes can be unloaded.
     */
    public static void performConnectorShutdownCleanup()
    {
        ClassLoader webappLoader = DatabaseConnectorHelper.class.getClassLoader();
        // Collections.list copies the drivers first, so deregistering inside the loop does not
        // disturb the iteration.
        for (Driver driver : Collections.list(DriverManager.getDrivers()))
        {
            // Drivers that another class loader registered stay registered.
            if (driver.getClass().getClassLoader() == webappLoader)
            {
                try
                {
                    DriverManager.deregisterDriver(driver);
                }
                catch (SQLException e)
                {
                    jamfLog.error("Error deregistering JDBC driver " + driver, e);
                }
            }
        }
    }
}
