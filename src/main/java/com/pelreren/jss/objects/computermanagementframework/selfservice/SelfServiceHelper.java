package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SelfServiceHelper
{
    private static final Logger jamfLog = Logger.getLogger(SelfServiceHelper.class);

    /**
     * Reads the stored settings (one row of self_service); without a row, or on a read error,
     * notifications are off.
     */
    public static SelfService getSelfService()
    {
        Boolean notifications = DataSource.runSelect("SELECT notifications_enabled FROM self_service", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() && rs.getInt("notifications_enabled") == 1;
            }
        });
        return new SelfService(notifications != null && notifications);
    }
}
