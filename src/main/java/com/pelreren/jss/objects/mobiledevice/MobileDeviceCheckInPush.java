package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.pushnotification.APNSNotification;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The MDM push that asks a mobile device to check in for its queued commands. It is sent with the
 * device's push token and push magic under the topic of the MDM push certificate (mdm_topic of
 * push_notification_settings); an endpoint that is not a mobile device has no token, so the push
 * is not valid.
 */
public class MobileDeviceCheckInPush extends APNSNotification<PushCapableEndpoint>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceCheckInPush.class);

    private final MobileDeviceShell device;
    private String topic;

    public MobileDeviceCheckInPush(PushCapableEndpoint endPoint)
    {
        super(endPoint);
        // Any endpoint that is not a MobileDeviceShell leaves device null, so the token and push
        // magic come back null.
        device = endPoint instanceof MobileDeviceShell ? (MobileDeviceShell) endPoint : null;
    }

    @Override
    public String getDeviceToken()
    {
        return device == null ? null : device.getPushToken();
    }

    @Override
    public String getPushMagic()
    {
        return device == null ? null : device.getPushMagic();
    }

    /** Read once per push; "" when no topic is stored. */
    @Override
    public String getTopic()
    {
        if (topic == null)
        {
            String stored = DataSource.runSelect("SELECT mdm_topic FROM push_notification_settings", jamfLog, new RsFunction<String>()
            {
                @Override
                public String apply(ResultSet rs) throws SQLException
                {
                    // Only the first row is read. No row, or a null result set, gives null.
                    return rs != null && rs.next() ? rs.getString("mdm_topic") : null;
                }
            });
            // Caching "" instead of null keeps the null check above from querying again when no
            // topic is stored.
            topic = stored == null ? "" : stored;
        }
        return topic;
    }
}
