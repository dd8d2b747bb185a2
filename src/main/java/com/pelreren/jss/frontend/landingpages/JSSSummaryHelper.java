/*
 * Fills one JSSSummaryRequest with facts about the host, servlet container, Java runtime and
 * database, plus managed device counts and the push setting. System properties supply the OS and
 * Java fields, and the current Spring web context supplies the server info. A prepared statement's
 * connection supplies the database metadata, and helper classes supply the counts and the client
 * security setting.
 */
package com.pelreren.jss.frontend.landingpages;

import com.pelreren.communication.beans.JSSSummaryRequest;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Builds the summary of the server: what it runs on and how many devices it manages.
 */
public class JSSSummaryHelper
{
    private static final Logger jamfLog = Logger.getLogger(JSSSummaryHelper.class);

    /**
     * The summary without per-object details: operating system, web server, Java, database,
     * managed device counts and whether push notifications are on.
     */
    public JSSSummaryRequest buildSummaryRequestMinimal()
    {
        JSSSummaryRequest summary = new JSSSummaryRequest();
        summary.setOperatingSystem(System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        // Outside a running web application the context or its servlet context can be null, and
        // the server info then becomes an empty string instead of throwing.
        summary.setTomcatVersion(context == null || context.getServletContext() == null ? "" : context.getServletContext().getServerInfo());
        summary.setJavaVersion(System.getProperty("java.version"));
        summary.setJavaVendor(System.getProperty("java.vendor"));
        summary.setJavaHome(System.getProperty("java.home"));
        PreparedStatement ps = null;
        try
        {
            // The statement only serves to reach a connection for its metadata; this method never
            // runs the query.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT 1");
            DatabaseMetaData metaData = ps.getConnection().getMetaData();
            summary.setDatabaseType(metaData.getDatabaseProductName());
            summary.setDatabaseDriver(metaData.getDriverName() + " " + metaData.getDriverVersion());
        }
        catch (SQLException e)
        {
            // A database failure leaves the database type and driver unset but does not stop the
            // summary, and the counts below are still read.
            jamfLog.warn("Unable to read the database's description", e);
        }
        finally
        {
            // Runs on both paths so the statement is closed even when reading metadata fails; ps
            // is still null here if preparing it threw.
            DataSource.closeStatement(ps);
        }
        summary.setManagedComputerCount(ComputerHelper.getManagedComputerCount());
        summary.setManagedMobileDeviceCount(MobileDeviceHelper.getManagedMobileDeviceCount());
        summary.getClientSecuritySettings().setPushNotificationEnabled(ClientSecurityHelper.getJSSClientSecurity().isEnablePushNotifications());
        return summary;
    }
}
