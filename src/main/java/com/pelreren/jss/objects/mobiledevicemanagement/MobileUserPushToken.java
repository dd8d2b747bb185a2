package com.pelreren.jss.objects.mobiledevicemanagement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The MDM user channel of a user on a mobile device (row of mobile_user_pushtoken).
 */
public class MobileUserPushToken
{
    private final String userShortName;
    private final String userLongName;

    /**
     * Reads the row the result set is on now; the caller must already have moved it onto a row
     * with next().
     */
    public MobileUserPushToken(ResultSet rs) throws SQLException
    {
        userShortName = rs.getString("user_short_name");
        userLongName = rs.getString("user_long_name");
    }

    public String getUserShortName()
    {
        return userShortName;
    }

    public String getUserLongName()
    {
        return userLongName;
    }
}
