package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the users of a shared (multi-user) device as its inventory report listed them, from
 * shared_device_users.
 */
public class SharedDeviceUserListHelperImpl
{
    private static final Logger jamfLog = Logger.getLogger(SharedDeviceUserListHelperImpl.class);
    /**
     * A single shared instance; the class keeps no per-call state.
     */
    private static final SharedDeviceUserListHelperImpl INSTANCE = new SharedDeviceUserListHelperImpl();

    public static SharedDeviceUserListHelperImpl getInstance()
    {
        return INSTANCE;
    }

    /** The usernames of the report; empty when none were reported or on a read error. */
    public List<String> getDeviceSharedUserList(int mobileDeviceId, int reportId)
    {
        List<String> users = DataSource.runSelect("SELECT username FROM shared_device_users WHERE mobile_device_id=? AND report_id=?", jamfLog, new RsFunction<List<String>>()
        {
            @Override
            public List<String> apply(ResultSet rs) throws SQLException
            {
                List<String> result = new ArrayList<String>();
                // A null result set yields an empty list rather than an exception.
                while (rs != null && rs.next())
                {
                    result.add(rs.getString("username"));
                }
                return result;
            }
        }, mobileDeviceId, reportId);
        // Callers always get a list, empty when runSelect returned null, so they need no null
        // check.
        return users == null ? new ArrayList<String>() : users;
    }
}
