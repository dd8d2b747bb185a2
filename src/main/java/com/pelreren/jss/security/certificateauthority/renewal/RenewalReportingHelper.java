/*
 * Produces one metric: the number of computers whose mdm_cert_dirty flag is 1. It is counted in
 * the database and wrapped as an integer metric in a new list.
 */
package com.pelreren.jss.security.certificateauthority.renewal;

import com.pelreren.communication.beans.MetricHolder;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.metrics.MetricWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reports on the renewal of the MDM certificates the server's certificate authority issued.
 */
public class RenewalReportingHelper
{
    private static final Logger jamfLog = Logger.getLogger(RenewalReportingHelper.class);

    /** How many computers wait for a renewed MDM certificate. */
    public List<MetricHolder> getMetrics()
    {
        Integer pending = DataSource.runSelect("SELECT COUNT(*) FROM computers_denormalized WHERE mdm_cert_dirty=1", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                // COUNT(*) returns one row. The null and empty checks make a missing result count
                // as 0.
                return rs != null && rs.next() ? rs.getInt(1) : 0;
            }
        });
        List<MetricHolder> metrics = new ArrayList<>();
        // A null result from runSelect is reported as 0, so the list always holds this one metric.
        metrics.add(MetricWrapper.createInt("Computer_MDM_Certificates_Pending_Renewal", pending == null ? 0 : pending));
        return metrics;
    }
}
