/*
 * Maps certificates rows to Certificate objects and back through DataSource. The password goes
 * through PasswordService both ways: it is decrypted on read and encrypted on insert. save learns
 * the new ID only through runInsert's callback, which writes it into the certificate before save
 * reads it back.
 */
package com.pelreren.jss.objects.certificate;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads stored identity certificates from certificates (the password is kept encrypted).
 */
public class CertificateHelper
{
    private static final Logger jamfLog = Logger.getLogger(CertificateHelper.class);

    /**
     * The certificate with this ID, or null.
     */
    public Certificate getCertificate(int id)
    {
        return DataSource.runSelect("SELECT * FROM certificates WHERE certificate_id=?", jamfLog, new RsFunction<Certificate>()
        {
            @Override
            public Certificate apply(ResultSet rs) throws SQLException
            {
                // An ID with no row gives null rather than an empty certificate.
                if (rs == null || !rs.next())
                {
                    return null;
                }
                Certificate certificate = new Certificate();
                certificate.setID(rs.getInt("certificate_id"));
                certificate.setName(rs.getString("name"));
                byte[] keystore = rs.getBytes("keystore");
                // A null keystore column becomes an empty array, matching Certificate's default,
                // so getKeystoreType and CertificateParser always get bytes to read.
                certificate.setKeystore(keystore == null ? new byte[0] : keystore);
                certificate.setPassword(PasswordService.decrypt(rs.getString("password_encrypted")));
                return certificate;
            }
        }, id);
    }

    /** Stores a new certificate; its ID, or -1 when it could not be stored. */
    public int save(final Certificate certificate)
    {
        DataSource.runInsert("INSERT INTO certificates (name, keystore, password_encrypted) VALUES (?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // This callback is the only place the ID is set.
                certificate.setID(id);
                return null;
            }
        }, certificate.getName(), certificate.getKeystore(), PasswordService.encrypt(certificate.getPassword()));
        // If the callback never ran, this returns whatever ID the certificate already had, which
        // is -1 for a new one.
        return certificate.getID();
    }

    public boolean delete(int id)
    {
        return DataSource.runQuery("DELETE FROM certificates WHERE certificate_id=?", jamfLog, id);
    }
}
