package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.pushnotification.APNSNotification;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The MDM push that asks a computer, or a user on a computer, to check in for its queued
 * commands: its push token and push magic, under the topic of the MDM push certificate.
 */
public class ComputerCheckInPush extends APNSNotification<PushCapableEndpoint>
{
    private static final Logger jamfLog = Logger.getLogger(ComputerCheckInPush.class);

    private final String token;
    private final String pushMagic;

    public ComputerCheckInPush(PushCapableEndpoint endPoint, String token, String pushMagic)
    {
        super(endPoint);
        this.token = token;
        this.pushMagic = pushMagic;
    }

    @Override
    public String getDeviceToken()
    {
        return token;
    }

    @Override
    public String getPushMagic()
    {
        return pushMagic;
    }

    @Override
    public String getTopic()
    {
        // Read from the database on every call, so a changed topic is used by the next push.
        String topic = DataSource.runSelect("SELECT mdm_topic FROM push_notification_settings", jamfLog, new RsFunction<String>()
        {
            @Override
            public String apply(ResultSet rs) throws SQLException
            {
                // Only the first row is used; a null result set or no row gives null.
                return rs != null && rs.next() ? rs.getString("mdm_topic") : null;
            }
        });
        // A missing row or null column becomes the empty string, so this never returns null.
        return topic == null ? "" : topic;
    }
}
