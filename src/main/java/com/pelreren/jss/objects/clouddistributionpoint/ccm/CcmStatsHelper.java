package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Keeps the last data usage taken from the Cloud Content Manager, one row of ccm_stats.
 */
public class CcmStatsHelper
{
    private static final Logger jamfLog = Logger.getLogger(CcmStatsHelper.class);
    /**
     * The class has no state besides the logger, so the one shared instance carries no data
     * between calls.
     */
    private static final CcmStatsHelper INSTANCE = new CcmStatsHelper();

    public static CcmStatsHelper getInstance()
    {
        return INSTANCE;
    }

    /** The stored usage; all zero when none was taken yet. */
    public CcmStats getCcmStats()
    {
        // There is no WHERE or ORDER BY, because saveCcmStats keeps the table to one row. Should
        // more exist, whichever row comes first is used.
        CcmStats stats = DataSource.runSelect("SELECT * FROM ccm_stats", jamfLog, new RsFunction<CcmStats>()
        {
            @Override
            public CcmStats apply(ResultSet rs) throws SQLException
            {
                if (rs == null || !rs.next())
                {
                    return null;
                }
                CcmStats s = new CcmStats();
                s.setMonthUpCount(rs.getLong("month_up_count"));
                s.setMonthUpBytes(rs.getLong("month_up_bytes"));
                s.setMonthDownCount(rs.getLong("month_down_count"));
                s.setMonthDownBytes(rs.getLong("month_down_bytes"));
                s.setYearUpCount(rs.getLong("year_up_count"));
                s.setYearUpBytes(rs.getLong("year_up_bytes"));
                s.setYearDownCount(rs.getLong("year_down_count"));
                s.setYearDownBytes(rs.getLong("year_down_bytes"));
                // time_stamp_epoch is epoch milliseconds. A stored 0 reads back as the epoch
                // start, not null.
                s.setTimeStamp(new DateTime(rs.getLong("time_stamp_epoch")));
                return s;
            }
        });
        // A fresh CcmStats has all counts 0 and a null time stamp.
        return stats == null ? new CcmStats() : stats;
    }

    public boolean saveCcmStats(CcmStats s)
    {
        // Delete, then insert, so only the latest reading stays. The delete's result is not used,
        // and the return value is the insert's.
        DataSource.runQuery("DELETE FROM ccm_stats", jamfLog);
        // A null time stamp is stored as 0.
        return DataSource.runQuery("INSERT INTO ccm_stats (month_up_count, month_up_bytes, month_down_count, month_down_bytes, year_up_count, year_up_bytes, year_down_count, year_down_bytes, time_stamp_epoch) VALUES (?,?,?,?,?,?,?,?,?)", jamfLog,
            s.getMonthUpCount(), s.getMonthUpBytes(), s.getMonthDownCount(), s.getMonthDownBytes(), s.getYearUpCount(), s.getYearUpBytes(), s.getYearDownCount(), s.getYearDownBytes(),
            s.getTimeStamp() == null ? 0L : s.getTimeStamp().getMillis());
    }
}
