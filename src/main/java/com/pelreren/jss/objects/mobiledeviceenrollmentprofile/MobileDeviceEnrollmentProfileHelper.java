package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Looks up the mobile device enrollment profiles of mobile_device_enrollment_profiles. Each
 * profile is downloaded through an enrollment URL that carries its invitation id.
 */
public class MobileDeviceEnrollmentProfileHelper
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceEnrollmentProfileHelper.class);
    private static final MobileDeviceEnrollmentProfileHelper INSTANCE = new MobileDeviceEnrollmentProfileHelper();

    public static MobileDeviceEnrollmentProfileHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * The profile whose enrollment URL carries this invitation id, or null when there is none.
     */
    public MobileDeviceEnrollmentProfile getEnrollmentProfileByInvitation(String invitation)
    {
        // Only the first matching row is read; any others with the same invitation are ignored.
        return DataSource.runSelect("SELECT mobile_device_enrollment_profile_id, display_name FROM mobile_device_enrollment_profiles WHERE invitation=?", jamfLog,
                new RsFunction<MobileDeviceEnrollmentProfile>()
                {
                    @Override
                    public MobileDeviceEnrollmentProfile apply(ResultSet rs) throws SQLException
                    {
                        // A null result set is treated like no rows, and both give null.
                        if (rs == null || !rs.next())
                        {
                            return null;
                        }
                        MobileDeviceEnrollmentProfile profile = new MobileDeviceEnrollmentProfile();
                        profile.setID(rs.getInt("mobile_device_enrollment_profile_id"));
                        profile.setName(rs.getString("display_name"));
                        return profile;
                    }
                }, invitation);
    }
}
