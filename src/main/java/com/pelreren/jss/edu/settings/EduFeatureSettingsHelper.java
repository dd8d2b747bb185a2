/*
 * Reads and writes the education feature settings for the CRUD layer. getSettings loads the first
 * row of edu_feature_settings into a fresh object, and update replaces the table's contents with
 * one row built from the given object. update compares the stored education-profile switch before
 * and after the write, and only on an off-to-on or on-to-off change does it call the education
 * profile monitor. create shares update, and delete refuses.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores the education feature settings in the one-row "edu_feature_settings" table; with no row
 * every feature is off. Switching the education profile off queues its removal from every device;
 * switching it on evaluates the devices of the members of every class.
 */
public class EduFeatureSettingsHelper extends CRUDHelper<EduFeatureSettings>
{
    private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsHelper.class);
    /**
     * Built eagerly with a prototype settings object passed to CRUDHelper.
     */
    private static final EduFeatureSettingsHelper instance = new EduFeatureSettingsHelper();

    private EduFeatureSettingsHelper()
    {
        super(new EduFeatureSettings());
    }

    public static EduFeatureSettingsHelper getInstance()
    {
        return instance;
    }

    public EduFeatureSettings getSettings()
    {
        // Starts from the defaults, so with no row or a failed read all switches are false and the
        // URL is empty.
        EduFeatureSettings settings = new EduFeatureSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM edu_feature_settings LIMIT 1");
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                settings.setEnableEducationProfile(rs.getBoolean("enable_education_profile"));
                settings.setEnableAppleSchoolManager(rs.getBoolean("enable_apple_school_manager"));
                settings.setEnablePhotosServer(rs.getBoolean("enable_photos_server"));
                settings.setPhotosServerURL(rs.getString("photos_server_url"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading the education feature settings", e);
        }
        finally
        {
            // Runs on success and failure alike, closing the statement and the result set.
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }

    @Override
    protected EduFeatureSettings read(int id)
    {
        return getSettings();
    }

    @Override
    protected boolean create(EduFeatureSettings settings)
    {
        return update(settings);
    }

    @Override
    protected boolean update(EduFeatureSettings settings)
    {
        // Read before the delete, since afterwards the stored value would already be the new one
        // and no change could be seen.
        boolean wasEnabled = getSettings().isEnableEducationProfile();
        PreparedStatement ps = null;
        try
        {
            // Deleting every row before inserting keeps the table at a single row.
            ps = DataSource.prepareStatementForExecute("DELETE FROM edu_feature_settings");
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
            ps = DataSource.prepareStatementForExecute("INSERT INTO edu_feature_settings (enable_education_profile, enable_apple_school_manager, "
                    + "enable_photos_server, photos_server_url) VALUES (?,?,?,?)");
            ps.setBoolean(1, settings.isEnableEducationProfile());
            ps.setBoolean(2, settings.isEnableAppleSchoolManager());
            ps.setBoolean(3, settings.isEnablePhotosServer());
            ps.setString(4, settings.getPhotosServerURL());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error saving the education feature settings", e);
            // A failed write returns false before the monitor is called, so no devices are
            // touched.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        EducationProfileMonitorImpl monitor = (EducationProfileMonitorImpl) EducationProfileMonitorImpl.getInstance();
        // Only a change of this switch acts; saving with it unchanged, or changing only the other
        // switches, does nothing to devices.
        if (wasEnabled && !settings.isEnableEducationProfile())
        {
            monitor.getEducationPushService().disableAll();
        }
        else if (!wasEnabled && settings.isEnableEducationProfile())
        {
            // Uses a set, so a user who is in two classes, or a student in one and an instructor
            // in another, is passed once.
            Set<Integer> members = new HashSet<Integer>();
            for (Classroom classroom : ClassroomHelper.getInstance().getClassrooms())
            {
                members.addAll(classroom.getStudentJssUserIds());
                members.addAll(classroom.getInstructorJssUserIds());
            }
            monitor.updateDevicesOfUsers(members);
        }
        return true;
    }

    /** The settings cannot be deleted. */
    @Override
    protected boolean delete(EduFeatureSettings settings)
    {
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Groups the rows by the switch; with the single row this gives one Enabled or Disabled
        // entry counted 1, and an empty table gives no rows.
        return buildFrequencyDistributionList("SELECT IF(enable_education_profile = 1, 'Enabled', 'Disabled') AS metricType, COUNT(*) AS cnt FROM edu_feature_settings GROUP BY metricType");
    }
}
