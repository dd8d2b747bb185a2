/*
 * Keeps one certificate authority per process. getInstance() first reads a certificate and PKCS#8
 * RSA key from the certificate_authority table. Only when no row comes back does it generate a key
 * pair, build a self-signed CA certificate, insert both and return them. The result is cached in a
 * static field, so after one success neither the database nor the generator is touched again. A
 * failed load or create leaves the field null, so the next call tries again. Security, signer and
 * SQL failures all reach callers as CertificateAuthorityCreationException.
 */
package com.pelreren.jss.security.certificateauthority;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The server's own certificate authority: a self-signed CA certificate and its RSA key, kept in
 * the one row of certificate_authority. It is created the first time it is asked for.
 */
public class JAMFCertificateAuthority
{
    private static final Logger jamfLog = Logger.getLogger(JAMFCertificateAuthority.class);
    private static final String SUBJECT = "CN=JSS Built-in Certificate Authority";
    /**
     * Added to the current date through Calendar, so a certificate created now expires ten
     * calendar years later.
     */
    private static final int VALIDITY_YEARS = 10;

    /**
     * Written only inside the synchronized getInstance(); stays null until a load or create
     * succeeds.
     */
    private static JAMFCertificateAuthority instance;

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    private JAMFCertificateAuthority(X509Certificate certificate, PrivateKey privateKey)
    {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * The stored certificate authority, or a new one that is stored first when there is none.
     */
    public static synchronized JAMFCertificateAuthority getInstance() throws CertificateAuthorityCreationException
    {
        // Because the method is synchronized, the null check, the load and the create happen as
        // one step. Two first callers in this process therefore cannot both find no row and insert
        // two authorities.
        if (instance == null)
        {
            try
            {
                instance = load();
                if (instance == null)
                {
                    instance = create();
                }
            }
            catch (GeneralSecurityException | OperatorCreationException | SQLException e)
            {
                throw new CertificateAuthorityCreationException("Unable to load or create the certificate authority", e);
            }
        }
        return instance;
    }

    private static JAMFCertificateAuthority load() throws GeneralSecurityException, SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The query has no WHERE or ORDER BY, and only the first row read is used, however
            // many the table holds.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT certificate, private_key FROM certificate_authority");
            rs = DataSource.executeQuery(ps);
            // No row means no authority yet; null tells getInstance() to create one.
            if (!rs.next())
            {
                return null;
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rs.getBytes("certificate")));
            // Decoded as PKCS#8, the form create() stores through getEncoded() of the generated
            // RSA private key.
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rs.getBytes("private_key")));
            return new JAMFCertificateAuthority(certificate, privateKey);
        }
        finally
        {
            // Closes the statement and result set on every exit: a row read, the null return, or
            // an exception.
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static JAMFCertificateAuthority create() throws GeneralSecurityException, OperatorCreationException, SQLException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA modulus, seeded from the shared secure random source.
        generator.initialize(2048, SecurityUtils.getSecureRandom());
        KeyPair keyPair = generator.generateKeyPair();

        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, VALIDITY_YEARS);
        X500Name subject = new X500Name(SUBJECT);
        // Issuer and subject are the same name, and the certificate is signed with its own key
        // below, which makes it self-signed. The serial is a random non-negative 64-bit number,
        // and validity starts at the moment of creation.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, SecurityUtils.getSecureRandom()), new Date(), notAfter.getTime(), subject, keyPair.getPublic());
        X509Certificate certificate;
        try
        {
            // Both extensions are marked critical. Basic constraints mark the certificate as a CA,
            // and key usage limits the key to signing certificates and CRLs.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        catch (IOException e)
        {
            // Wrapped so that getInstance() maps one fewer exception type.
            throw new GeneralSecurityException("Unable to build the CA certificate", e);
        }

        // The insert runs only after the certificate has been built, so a failure earlier stores
        // nothing. A failing insert throws before the object is returned, so nothing is cached
        // either.
        PreparedStatement ps = DataSource.prepareStatementForExecute("INSERT INTO certificate_authority (certificate, private_key) VALUES (?,?)");
        try
        {
            ps.setBytes(1, certificate.getEncoded());
            ps.setBytes(2, keyPair.getPrivate().getEncoded());
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        jamfLog.info("Created the certificate authority " + SUBJECT);
        return new JAMFCertificateAuthority(certificate, keyPair.getPrivate());
    }

    /** The CA certificate, which devices and servers trust. */
    public X509Certificate getCertificate()
    {
        return certificate;
    }
}
