package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore.PushNotificationKeystoreType;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reads the push certificates from push_notification_keystores, one row per keystore type.
 */
public class PushNotificationKeystoreHelper
{
    private static final Logger jamfLog = Logger.getLogger(PushNotificationKeystoreHelper.class);
    private static final long EXPIRING_DAYS = 30;

    /**
     * The MDM push keystore; an empty one when none was uploaded.
     */
    public static PushNotificationKeystore getMdmKeystore()
    {
        return getKeystore(PushNotificationKeystoreType.MDM);
    }

    private static PushNotificationKeystore getKeystore(PushNotificationKeystoreType type)
    {
        PushNotificationKeystore keystore = DataSource.runSelect("SELECT keystore, keystore_password FROM push_notification_keystores WHERE keystore_type=?", jamfLog,
                new RsFunction<PushNotificationKeystore>()
                {
                    @Override
                    public PushNotificationKeystore apply(ResultSet rs) throws SQLException
                    {
                        return rs != null && rs.next() ? new PushNotificationKeystore(rs.getBytes("keystore"), rs.getString("keystore_password")) : null;
                    }
                }, type.name());
        return keystore == null ? new PushNotificationKeystore(null, null) : keystore;
    }

    /**
     * Milliseconds until the certificate expires (negative once expired), or null when there is no
     * readable certificate.
     */
    private static Long getMillisUntilExpires(PushNotificationKeystoreType type)
    {
        try
        {
            X509Certificate cert = getKeystore(type).getPushCertificate();
            return cert == null ? null : cert.getNotAfter().getTime() - System.currentTimeMillis();
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to read the " + type + " push certificate", e);
            return null;
        }
    }

    public static boolean isExpired(PushNotificationKeystoreType type)
    {
        Long left = getMillisUntilExpires(type);
        return left != null && left < 0;
    }

    /**
     * Whether the certificate expires within 30 days, or has expired.
     */
    public static boolean isExpiring(PushNotificationKeystoreType type)
    {
        Long left = getMillisUntilExpires(type);
        return left != null && left < TimeUnit.DAYS.toMillis(EXPIRING_DAYS);
    }

    /**
     * Whole days until the MDM push certificate expires; 0 when there is none.
     */
    public static int getDaysUntilExpires()
    {
        Long left = getMillisUntilExpires(PushNotificationKeystoreType.MDM);
        return left == null ? 0 : (int) TimeUnit.MILLISECONDS.toDays(left);
    }
}
