/*
 * Lists the distinct names of running services that computers reported, leaving out any name
 * containing a given text, sorted by name. One parameterised query fills a list of RunningService
 * objects; failures are logged and never thrown.
 */
package com.pelreren.jss.objects.computer.runningservice;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Reads the services computers reported as running, from "running_services".
 */
@Component
public class RunningServiceHelper
{
    private static final Logger jamfLog = Logger.getLogger(RunningServiceHelper.class);

    /**
     * Returns one service per distinct name that does not contain the given text.
     */
    public List<RunningService> getDistinctRunningServicesByServiceNameNotLike(String text)
    {
        List<RunningService> services = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT service_name FROM running_services WHERE service_name NOT LIKE ? ORDER BY service_name");
            // The text goes between % wildcards unescaped, so any % or _ inside it also acts as a
            // wildcard, and a null text becomes the pattern "%null%".
            ps.setString(1, "%" + text + "%");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                services.add(new RunningService(rs.getString("service_name")));
            }
        }
        catch (Exception e)
        {
            // The list is still returned, holding whatever rows were read before the failure.
            jamfLog.error("Error looking up running services", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return services;
    }
}
