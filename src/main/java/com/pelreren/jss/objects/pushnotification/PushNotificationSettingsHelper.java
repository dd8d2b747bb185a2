package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Reads the push queue settings from the single row of push_notification_settings; without a
 * row the defaults apply.
 */
public class PushNotificationSettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(PushNotificationSettingsHelper.class);

    public static PushNotificationSettings getPushNotificationSettings()
    {
        PushNotificationSettings settings = new PushNotificationSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM push_notification_settings");
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                settings.delayBetweenPushBatches = rs.getInt("delay_between_push_batches");
                settings.maxPushBatchSize = rs.getInt("max_push_batch_size");
                settings.sentBatchSize = rs.getInt("sent_batch_size");
                settings.failedBatchSize = rs.getInt("failed_batch_size");
                settings.apnsHost = rs.getString("apns_host");
                settings.apnsPort = rs.getInt("apns_port");
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading the push notification settings", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }

    public static class PushNotificationSettings
    {
        private int delayBetweenPushBatches = 1;
        private int maxPushBatchSize = 500;
        private int sentBatchSize = 1000;
        private int failedBatchSize = 1000;
        private String apnsHost = "localhost";
        private int apnsPort = 2195;

        /**
         * Seconds the push loop waits after a batch.
         */
        public int getDelayBetweenPushBatches()
        {
            return delayBetweenPushBatches;
        }

        /**
         * Most notifications the push loop sends in one batch.
         */
        public int getMaxPushBatchSize()
        {
            return maxPushBatchSize;
        }

        /**
         * Most ids per statement when sent pushes are stamped on their commands.
         */
        public int getSentBatchSize()
        {
            return sentBatchSize;
        }

        /**
         * Most ids per statement when failed pushes are recorded on their commands.
         */
        public int getFailedBatchSize()
        {
            return failedBatchSize;
        }

        /**
         * Host of the push service the APNS connections go to.
         */
        public String getApnsHost()
        {
            return apnsHost;
        }

        public int getApnsPort()
        {
            return apnsPort;
        }
    }
}
