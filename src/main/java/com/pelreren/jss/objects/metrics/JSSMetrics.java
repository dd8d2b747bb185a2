/*
 * Holds the usage metrics settings kept in a single row: the collection level, the install's UUID,
 * the interval between reports and the last accepted report with its time. The ResultSet
 * constructor first applies the defaults of the no-argument one, then overwrites them with the
 * row's columns. The ID is fixed at 0 and setID and setName do nothing, so every create, read,
 * update and delete through JSSMetricsHelper addresses that one row.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * The settings of the server's usage metrics (the one row of jss_metrics): how much is reported,
 * the install's UUID, how often a report is sent, and the last report that went through.
 */
public class JSSMetrics extends CRUDObject
{
    /** How much a report holds: nothing is sent when Off; settings and object counts only at Full. */
    public enum CollectionLevel
    {
        /**
         * The number is what the collection_level column stores.
         */
        Off(0), Basic(1), Full(2);

        private final int value;

        CollectionLevel(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** Unknown values read as Off. */
        public static CollectionLevel fromValue(int value)
        {
            // Example: 2 gives Full, while 5 gives Off, as does a NULL column, which getInt reads
            // as 0.
            for (CollectionLevel level : values())
            {
                if (level.value == value)
                {
                    return level;
                }
            }
            return Off;
        }
    }

    /**
     * Defaults for a new object: Basic level, empty UUID, and an interval of one day, 86,400,000
     * milliseconds.
     */
    private CollectionLevel metricsCollectionLevel = CollectionLevel.Basic;
    private String jssUuid = "";
    private long runInterval = TimeUnit.DAYS.toMillis(1);
    private GregorianCalendar lastSuccessfulSubmission = new GregorianCalendar();
    private byte[] lastSuccessfulSubmissionData = new byte[0];
    private boolean jnDev;

    public JSSMetrics()
    {
        init();
        // The submission time starts at epoch 0 rather than the moment the object was made.
        lastSuccessfulSubmission.setTimeInMillis(0);
    }

    public JSSMetrics(ResultSet rs) throws SQLException
    {
        // this() runs init and sets the defaults before the row's values replace them.
        this();
        metricsCollectionLevel = CollectionLevel.fromValue(rs.getInt("collection_level"));
        jssUuid = rs.getString("jss_uuid");
        runInterval = rs.getLong("run_every_millis");
        lastSuccessfulSubmission.setTimeInMillis(rs.getLong("last_successful_submission"));
        byte[] data = rs.getBytes("last_successful_submission_data");
        // A NULL column becomes an empty array, so getLastSuccessfulSubmissionData never returns
        // null.
        lastSuccessfulSubmissionData = data == null ? new byte[0] : data;
        // Only 1 counts as true; 0, NULL or any other number is false.
        jnDev = rs.getInt("jn_dev") == 1;
    }

    @Override
    protected void init()
    {
        privilegeRead = "Read Usage Metrics";
        privilegeUpdate = "Update Usage Metrics";
        humanReadableName = "Usage Metrics";
        humanReadableNamePlural = "Usage Metrics";
    }

    public CollectionLevel getMetricsCollectionLevel()
    {
        return metricsCollectionLevel;
    }

    public void setMetricsCollectionLevel(CollectionLevel metricsCollectionLevel)
    {
        this.metricsCollectionLevel = metricsCollectionLevel;
    }

    public String getJssUuid()
    {
        return jssUuid;
    }

    public void setJssUuid(String jssUuid)
    {
        this.jssUuid = jssUuid;
    }

    /** Milliseconds between two reports. */
    public long getRunInterval()
    {
        return runInterval;
    }

    public GregorianCalendar getLastSuccessfulSubmission()
    {
        // The calendar itself is returned, so changing it changes this object.
        return lastSuccessfulSubmission;
    }

    /** The report last accepted, as sent. */
    public byte[] getLastSuccessfulSubmissionData()
    {
        return lastSuccessfulSubmissionData;
    }

    /** Whether reports go to the development metrics service instead of the production one. */
    public boolean isJnDev()
    {
        return jnDev;
    }

    @Override
    public int getID()
    {
        // Fixed at 0, which read also passes to the helper.
        return 0;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public String getName()
    {
        // The name is the display name; setName leaves it unchanged.
        return humanReadableName;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public boolean create(Account user)
    {
        return new JSSMetricsHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new JSSMetricsHelper().read(0, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new JSSMetricsHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new JSSMetricsHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 186;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Collection Level", metricsCollectionLevel.name(), false);
        return desc.toString();
    }
}
