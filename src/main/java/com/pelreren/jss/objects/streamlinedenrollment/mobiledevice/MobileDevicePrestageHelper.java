/*
 * Maps mobile device prestages to and from the mobile_device_prestages table through DataSource.
 * One shared row reader turns each result row into a MobileDevicePrestage built with setters.
 * Listing sorts by name and never returns null, while reading by ID yields the first match or
 * null. Create writes the generated key back into the object, and update and delete match on the
 * prestage ID. The frequency metric is a single row count.
 */
package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores mobile device prestages in mobile_device_prestages: the enrollment program account they
 * take devices from and the site those devices enroll into.
 */
public class MobileDevicePrestageHelper extends CRUDHelper<MobileDevicePrestage>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDevicePrestageHelper.class);
    /**
     * Shared by listing and by read, so its column names must stay in step with those READER asks
     * for.
     */
    private static final String SELECT = "SELECT mobile_device_prestage_id, name, device_enrollment_program_instance_id, enrollment_site_id FROM mobile_device_prestages";

    private static final RsFunction<List<MobileDevicePrestage>> READER = new RsFunction<List<MobileDevicePrestage>>()
    {
        @Override
        public List<MobileDevicePrestage> apply(ResultSet rs) throws SQLException
        {
            List<MobileDevicePrestage> prestages = new ArrayList<>();
            // A null result set ends the loop at once and gives an empty list.
            while (rs != null && rs.next())
            {
                MobileDevicePrestage prestage = new MobileDevicePrestage();
                prestage.setID(rs.getInt("mobile_device_prestage_id"));
                prestage.setName(rs.getString("name"));
                prestage.setDeviceEnrollmentProgramInstanceId(rs.getInt("device_enrollment_program_instance_id"));
                // JDBC getInt returns 0 for SQL NULL, so an empty site column reads as 0, not -1.
                prestage.setEnrollmentSiteId(rs.getInt("enrollment_site_id"));
                prestages.add(prestage);
            }
            return prestages;
        }
    };

    public MobileDevicePrestageHelper()
    {
        super(new MobileDevicePrestage());
    }

    public static List<MobileDevicePrestage> getPrestages()
    {
        List<MobileDevicePrestage> prestages = DataSource.runSelect(SELECT + " ORDER BY name", jamfLog, READER);
        // A null result is turned into an empty list so callers can iterate without checking.
        return prestages == null ? new ArrayList<MobileDevicePrestage>() : prestages;
    }

    @Override
    protected boolean create(final MobileDevicePrestage prestage)
    {
        // The callback gets the generated key and stores it as the prestage's ID; the parameter
        // values follow the column order of the INSERT.
        return DataSource.runInsert("INSERT INTO mobile_device_prestages (name, device_enrollment_program_instance_id, enrollment_site_id) VALUES (?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                prestage.setID(id);
                return null;
            }
        }, prestage.getName(), prestage.getDeviceEnrollmentProgramInstanceId(), prestage.getEnrollmentSiteId());
    }

    @Override
    protected MobileDevicePrestage read(int id)
    {
        List<MobileDevicePrestage> prestages = DataSource.runSelect(SELECT + " WHERE mobile_device_prestage_id=?", jamfLog, READER, id);
        // A null or empty result gives null; with several rows only the first is used.
        return prestages == null || prestages.isEmpty() ? null : prestages.get(0);
    }

    @Override
    protected boolean update(MobileDevicePrestage prestage)
    {
        // The three fields come first and the ID last, matching the placeholders of SET and WHERE.
        return DataSource.runQuery("UPDATE mobile_device_prestages SET name=?, device_enrollment_program_instance_id=?, enrollment_site_id=? WHERE mobile_device_prestage_id=?", jamfLog,
            prestage.getName(), prestage.getDeviceEnrollmentProgramInstanceId(), prestage.getEnrollmentSiteId(), prestage.getID());
    }

    @Override
    protected boolean delete(MobileDevicePrestage prestage)
    {
        return DataSource.runQuery("DELETE FROM mobile_device_prestages WHERE mobile_device_prestage_id=?", jamfLog, prestage.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // The constant empty metricType puts all prestages into one bucket holding the total row
        // count.
        return buildFrequencyDistributionList("SELECT '' AS metricType, COUNT(*) AS cnt FROM mobile_device_prestages");
    }
}
