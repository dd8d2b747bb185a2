package com.pelreren.jss.objects.report;

import com.pelreren.jss.database.DataSource;

import org.apache.log4j.Logger;

/**
 * Inventory reports: each submission's rows in the detail tables carry its report_id.
 */
public class ReportHelper
{
    private static final Logger jamfLog = Logger.getLogger(ReportHelper.class);

    /** Deletes the rows of one report from a detail table; the table name comes from code. */
    public static boolean deleteReports(String table, int reportID)
    {
        return DataSource.runQuery("DELETE FROM " + table + " WHERE report_id=?", jamfLog, reportID);
    }
}
