/*
 * Seeds the database over JDBC with a self-signed certificate and a computer key row that points
 * at it. It creates two accounts that differ by one privilege, then fetches the download URL as
 * each through Browser. The certificate's generated ID goes into the key row, and the key row's
 * generated ID becomes the keyID query parameter, so the two inserts must run in this order.
 */
package com.pelreren.jss.objects.diskencryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * Over HTTP: the institutional recovery key of a FileVault key is sent as RecoveryKey.pem to
 * an account that may read disk encryption configurations and institutional configurations; an
 * account with only one of the two gets nothing.
 */
public class InstitutionalKeyDownloadIT
{
    @Test
    public void sendsTheKeyOnlyToAccountsWithBothReadPrivileges() throws Exception
    {
        // A fresh RSA key pair signs a certificate whose subject and issuer are the same name,
        // valid from now for 86,400,000 ms (one day); only its DER bytes are kept for storage.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=FileVault Recovery Key");
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        int keyID;
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO file_vault_2_certificates (contents, content_type) VALUES (?, 1)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setBytes(1, der);
            ps.executeUpdate();
            ResultSet ids = ps.getGeneratedKeys();
            ids.next();
            // Binds the certificate ID from the first insert; the row also marks the individual
            // key as verified and the institutional key as present.
            ps = db.prepareStatement("INSERT INTO file_vault_2_computer_key (computer_id, file_vault_2_id, file_vault_2_certificate_id, individual_key_verified, institutional_key_present) VALUES (1, 1, ?, 1, 1)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setInt(1, ids.getInt(1));
            ps.executeUpdate();
            ids = ps.getGeneratedKeys();
            ids.next();
            keyID = ids.getInt(1);
        }
        // One nanoTime suffix names both accounts, so they are unique per run and pair up; the
        // second account lacks the institutional read privilege.
        long n = System.nanoTime();
        ITSupport.createAccount("pages-j18-" + n, "secret", "Read Disk Encryption Configurations", "Read Disk Encryption Institutional Configurations");
        ITSupport.createAccount("pages-j18r-" + n, "secret", "Read Disk Encryption Configurations");

        Browser.Page key = new Browser("pages-j18-" + n, "secret").get("/fileVault2InstitutionalKeyDownload?keyID=" + keyID);
        assertEquals(200, key.status);
        assertEquals("attachment; filename=\"RecoveryKey.pem\"", key.header("Content-Disposition"));
        // The body is PEM text, so it opens with the certificate header rather than raw DER bytes.
        assertTrue(key.body.startsWith("-----BEGIN CERTIFICATE-----"));

        Browser.Page refused = new Browser("pages-j18r-" + n, "secret").get("/fileVault2InstitutionalKeyDownload?keyID=" + keyID);
        // Refusal is judged by absence, with no attachment header and an empty body, not by a
        // status code.
        assertNull(refused.header("Content-Disposition"));
        assertEquals("", refused.body);
    }
}
