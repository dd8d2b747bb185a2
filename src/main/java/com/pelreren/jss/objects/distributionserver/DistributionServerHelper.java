/*
 * Answers whether any file distribution point is flagged as master, by counting the rows of
 * distribution_points with is_master=1. The class has a private constructor and only static
 * members.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The file distribution points (distribution_points).
 */
public class DistributionServerHelper
{
    private static final Logger jamfLog = Logger.getLogger(DistributionServerHelper.class);

    private DistributionServerHelper()
    {
    }

    /** A distribution point is the master, where new files are hosted first. */
    public static boolean isMasterDistributionTechnology()
    {
        Boolean master = DataSource.runSelect("SELECT COUNT(*) AS cnt FROM distribution_points WHERE is_master=1", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() && rs.getInt("cnt") > 0;
            }
        });
        // A null from runSelect counts as no master; the null check also keeps the unboxing from
        // throwing.
        return master != null && master;
    }
}
