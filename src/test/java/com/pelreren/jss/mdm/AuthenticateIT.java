/*
 * Integration test of the MDM check-in endpoint over HTTP. It stores a freshly generated push
 * certificate whose UID is the random TOPIC and inserts two managed devices straight through JDBC.
 * It then sends Authenticate messages as XML plists with PUT and checks the reply status and the
 * enrollment columns in the database.
 */
package com.pelreren.jss.mdm;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * An Authenticate check-in whose Topic is the UID of the MDM push certificate enrolls the
 * device; one with another Topic is refused.
 */
public class AuthenticateIT
{
    /**
     * A random UUID suffix gives each test run its own topic.
     */
    static final String TOPIC = "com.apple.mgmt.External." + UUID.randomUUID();

    @Test
    public void authenticateWithThePushTopicEnrollsTheDevice() throws Exception
    {
        storePushCertificate(TOPIC);
        String enrolled = UUID.randomUUID().toString();
        String refused = UUID.randomUUID().toString();
        int enrolledId = storeDevice(enrolled);
        int refusedId = storeDevice(refused);

        assertEquals(200, put(plist("MessageType", "Authenticate", "Topic", TOPIC, "UDID", enrolled)).status);
        // The comparison is read back as an int, so 1 means the device got a positive enrollment
        // time.
        assertEquals(1, column("SELECT last_enrolled_date_epoch > 0 FROM mobile_devices_denormalized WHERE mobile_device_id=?", enrolledId));
        assertEquals(1, column("SELECT requires_token_update FROM mobile_devices WHERE mobile_device_id=?", enrolledId));

        assertEquals(401, put(plist("MessageType", "Authenticate", "Topic", "com.apple.mgmt.External.other", "UDID", refused)).status);
        // getInt also yields 0 for SQL NULL, so this check holds whether the refused device's
        // column is unset or zero.
        assertEquals(0, column("SELECT last_enrolled_date_epoch FROM mobile_devices_denormalized WHERE mobile_device_id=?", refusedId));
    }

    static ITSupport.Reply put(String plist) throws Exception
    {
        return ITSupport.http("PUT", "/mdm/ServerURL", "application/x-apple-aspen-mdm", plist, null, null);
    }

    /** A plist dict of string values, given as key, value, key, value ... */
    static String plist(String... keysAndValues)
    {
        StringBuilder dict = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            // Keys and values go in unescaped, so they must be plain text without XML markup. An
            // odd count makes keysAndValues[i + 1] throw.
            dict.append("<key>").append(keysAndValues[i]).append("</key><string>").append(keysAndValues[i + 1]).append("</string>");
        }
        return plistOf(dict.toString());
    }

    static String plistOf(String dictContent)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>" + dictContent + "</dict></plist>";
    }

    /** Stores a managed device with this UDID; returns its id. */
    static int storeDevice(String udid) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO mobile_devices (udid, display_name, is_managed) VALUES (?,?,1)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, udid);
            // The display name is "mdm-" plus the first 8 characters of the UDID, so the UDID
            // needs at least 8 characters. For a UUID string those 8 characters are its first hex
            // group.
            ps.setString(2, "mdm-" + udid.substring(0, 8));
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            // The denormalized row reuses the generated id, so both tables describe the same
            // device.
            ps = db.prepareStatement("INSERT INTO mobile_devices_denormalized (mobile_device_id, udid, display_name, is_managed) VALUES (?,?,?,1)");
            ps.setInt(1, id);
            ps.setString(2, udid);
            ps.setString(3, "mdm-" + udid.substring(0, 8));
            ps.executeUpdate();
            return id;
        }
    }

    static int column(String sql, int id) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Returns the first column of the first row, or -1 when no row matches.
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /** Stores a generated PKCS#12 keystore as the MDM push certificate, with this UID. */
    private static void storePushCertificate(String uid) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The certificate is self-signed, with issuer and subject the same name. That name carries
        // uid both after APSP: in the CN and as the UID attribute.
        X500Name subject = new X500Name("C=US,CN=APSP:" + uid + ",UID=" + uid);
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore to put the key entry into.
        keystore.load(null, null);
        keystore.setKeyEntry("push", keys.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The same password protects both the entry and the store, and it is saved in the row so
        // the keystore can be opened again.
        keystore.store(bytes, "secret".toCharArray());
        try (Connection db = ITSupport.jdbc())
        {
            // Removes any earlier MDM keystore rows, so the row inserted below is the only MDM
            // entry.
            db.prepareStatement("DELETE FROM push_notification_keystores WHERE keystore_type='MDM'").executeUpdate();
            PreparedStatement ps = db.prepareStatement("INSERT INTO push_notification_keystores (keystore_type, keystore, keystore_password) VALUES ('MDM',?,?)");
            ps.setBytes(1, bytes.toByteArray());
            ps.setString(2, "secret");
            ps.executeUpdate();
        }
    }
}
