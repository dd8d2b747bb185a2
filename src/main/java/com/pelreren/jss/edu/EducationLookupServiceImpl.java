package com.pelreren.jss.edu;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Keeps the hash of the education profile last sent to each device, in
 * "mobile_device_education_hashes".
 */
public class EducationLookupServiceImpl
{
    private static final Logger jamfLog = Logger.getLogger(EducationLookupServiceImpl.class);
    private static final EducationLookupServiceImpl instance = new EducationLookupServiceImpl();

    public static EducationLookupServiceImpl getInstance()
    {
        return instance;
    }

    /**
     * Forgets the device's hash, so the next evaluation sends the profile again.
     */
    public void deleteHashForDevice(int mobileDeviceId)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_device_education_hashes WHERE mobile_device_id = ?");
            ps.setInt(1, mobileDeviceId);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting the education profile hash of mobile device " + mobileDeviceId, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
