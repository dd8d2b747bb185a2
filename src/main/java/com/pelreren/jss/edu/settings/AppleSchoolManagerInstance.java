/*
 * Holds one Apple School Manager instance row. The ResultSet constructor fills it from a row, and
 * the helper keeps such objects in memory. setLastSync updates the in-memory sync state after the
 * helper has written the same values to the table. Privilege and display names come from init(),
 * which both constructors run, and the description shows only the name and the sync interval.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The link to an Apple School Manager organization, reached through the token of a DEP instance;
 * its roster is synced every sync interval.
 */
public class AppleSchoolManagerInstance extends CRUDObject
{
    /**
     * Stays -1 until a row is read or setID is called.
     */
    private int id = -1;
    private String name = "";
    private int deviceEnrollmentProgramInstanceId = -1;
    /**
     * Defaults to 1440 minutes; the next-sync time adds this to lastSyncEpoch, so 1440 puts it
     * 86,400,000 ms after the last sync.
     */
    private int syncIntervalMinutes = 1440;
    /**
     * Holds milliseconds since the epoch, as taken from DateTime.getMillis(); the default 0 is
     * read as never synced.
     */
    private long lastSyncEpoch;
    private boolean lastSyncSuccess;

    public AppleSchoolManagerInstance()
    {
        init();
    }

    AppleSchoolManagerInstance(ResultSet rs) throws SQLException
    {
        // Runs init() first so the privilege and display names are set before the columns are
        // copied.
        this();
        id = rs.getInt("instance_id");
        name = rs.getString("name");
        deviceEnrollmentProgramInstanceId = rs.getInt("device_enrollment_program_instance_id");
        syncIntervalMinutes = rs.getInt("sync_interval_minutes");
        lastSyncEpoch = rs.getLong("last_sync_epoch");
        lastSyncSuccess = rs.getBoolean("last_sync_success");
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Update Education Settings";
        privilegeRead = "Read Education Settings";
        privilegeUpdate = "Update Education Settings";
        privilegeDelete = "Update Education Settings";
        humanReadableName = "Apple School Manager Instance";
        humanReadableNamePlural = "Apple School Manager Instances";
    }

    @Override
    public int getObjectID()
    {
        return 301;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Name", name);
        writer.addAttribute("Sync Interval (minutes)", syncIntervalMinutes);
        return writer.toString();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public int getDeviceEnrollmentProgramInstanceId()
    {
        return deviceEnrollmentProgramInstanceId;
    }

    public int getSyncIntervalMinutes()
    {
        return syncIntervalMinutes;
    }

    /** When the last sync ended, 0 when it never synced. */
    public long getLastSyncEpoch()
    {
        return lastSyncEpoch;
    }

    public boolean isLastSyncSuccess()
    {
        return lastSyncSuccess;
    }

    /**
     * Only changes this object; the helper writes the same values to the table itself.
     */
    void setLastSync(long epoch, boolean success)
    {
        lastSyncEpoch = epoch;
        lastSyncSuccess = success;
    }
}
