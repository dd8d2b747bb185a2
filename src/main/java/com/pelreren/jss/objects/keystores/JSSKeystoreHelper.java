package com.pelreren.jss.objects.keystores;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reads the expiry of the certificates in the stored keystores (PKCS12, one row a type in
 * jss_keystores, the password kept encrypted). A type with no keystore stored never expires.
 */
public class JSSKeystoreHelper
{
    private static final Logger jamfLog = Logger.getLogger(JSSKeystoreHelper.class);
    /**
     * One shared instance; it holds no state.
     */
    private static final JSSKeystoreHelper INSTANCE = new JSSKeystoreHelper();

    public static JSSKeystoreHelper getInstance()
    {
        return INSTANCE;
    }

    /** True when the keystore's certificate expires before the given time (epoch milliseconds). */
    public boolean isExpiringBefore(KeystoreType type, long epoch) throws JSSKeystoreException
    {
        X509Certificate certificate = getCertificate(type);
        // A type with no stored keystore or no certificate never counts as expiring.
        return certificate != null && certificate.getNotAfter().getTime() < epoch;
    }

    public boolean isExpired(KeystoreType type) throws JSSKeystoreException
    {
        return isExpiringBefore(type, System.currentTimeMillis());
    }

    /** Whole days left before the certificate expires, rounded up; 0 once expired. */
    public int getDaysUntilExpires(KeystoreType type) throws JSSKeystoreException
    {
        X509Certificate certificate = getCertificate(type);
        // No certificate gives 0 left, the same result as an expired one.
        long left = certificate == null ? 0 : certificate.getNotAfter().getTime() - System.currentTimeMillis();
        // Rounds up to whole days: 1.5 days left gives 2, exactly 1 day gives 1, 1 millisecond
        // gives 1.
        return left <= 0 ? 0 : (int) ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
    }

    /** The certificate of the keystore's first key entry, or null when none is stored. */
    private X509Certificate getCertificate(KeystoreType type) throws JSSKeystoreException
    {
        Object[] stored = DataSource.runSelect("SELECT keystore, password_encrypted FROM jss_keystores WHERE keystore_type = ?", jamfLog, new RsFunction<Object[]>()
        {
            @Override
            public Object[] apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? new Object[] {rs.getBytes("keystore"), rs.getString("password_encrypted")} : null;
            }
        }, type.name());
        // A missing row or NULL keystore bytes mean no keystore rather than an error.
        if (stored == null || stored[0] == null)
        {
            return null;
        }
        try
        {
            String password = SpringBridge.beans().getPasswordHelper().decryptPassword((String) stored[1]);
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // A null decrypted password opens the keystore with an empty one.
            keystore.load(new ByteArrayInputStream((byte[]) stored[0]), password == null ? new char[0] : password.toCharArray());
            // The first alias, in the keystore's own order, whose certificate is X.509 is used.
            for (String alias : Collections.list(keystore.aliases()))
            {
                if (keystore.getCertificate(alias) instanceof X509Certificate)
                {
                    return (X509Certificate) keystore.getCertificate(alias);
                }
            }
            return null;
        }
        catch (Exception e)
        {
            // Any decrypting, loading or password failure is wrapped with the keystore type.
            throw new JSSKeystoreException("Unable to read the " + type + " keystore", e);
        }
    }
}
