/*
 * This integration test writes rows straight into the database for each alert source. It then asks
 * the WebNotificationService bean from the running Spring context for one account's notifications
 * and checks their JSON form. Names carry System.nanoTime(), so the checks match this run's rows
 * and not rows from earlier runs. The keystore password is encrypted with the password helper from
 * SpringBridge, which is why WebappContext.start must run first.
 */
package com.pelreren.jss.usernotification;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.springframework.web.context.ContextLoader;

/**
 * WebNotificationService gathers the dashboard alerts from stored data: a GSX certificate
 * about to expire (also kept as a UI notification), scripts with the old binary path, a policy
 * collecting inventory at every check-in and a listener that could not bind its port; an alert
 * that is not a stored patch notification cannot be dismissed.
 */
public class WebNotificationsTest
{
    @Test
    public void listsTheAlertsOfStoredData() throws Exception
    {
        // Starting the web application makes SpringBridge and the current web application context
        // available.
        WebappContext.start();
        long n = System.nanoTime();
        // The account holds privileges for scripts and policies, the objects behind two of the
        // alerts checked below.
        int accountID = ITSupport.createAccount("pages-j20-" + n, "secret", "Read Scripts", "Read Policies", "Update Policies");
        int policyID;
        try (Connection db = ITSupport.jdbc())
        {
            Statement sql = db.createStatement();
            // REPLACE overwrites a row that clashes on a unique key instead of failing.
            PreparedStatement ps = db.prepareStatement("REPLACE INTO jss_keystores (keystore_type, keystore, password_encrypted) VALUES ('gsx', ?, ?)");
            // The certificate ends one minute short of ten days from now; the alert checked below
            // reports 10 days.
            ps.setBytes(1, keystoreExpiringInDays(10, "gsx-secret"));
            // The stored password is encrypted, while the plain text also protects the PKCS12 file
            // itself.
            ps.setString(2, SpringBridge.beans().getPasswordHelper().encryptPassword("gsx-secret"));
            ps.executeUpdate();
            // A stored UI notification of the old-binary-path type is the data behind the scripts
            // alert.
            sql.executeUpdate("INSERT INTO ui_notifications (type, user_id, data, site_id, issued_date_epoch, expiration_date_epoch, severity, deletable) "
                    + "VALUES ('com.pelreren.jss.objects.script.OLD_BINARY_PATH_IN_SCRIPT', -1, 'old path', -1, 0, -1, -1, 0)", Statement.RETURN_GENERATED_KEYS);
            // The policy runs on check-in, updates inventory, targets all computers and executes
            // on an ongoing basis, which is the case the frequent-inventory alert reports.
            sql.executeUpdate("INSERT INTO policies (name, trigger_checkin, update_inventory, all_computers, execution_frequency) VALUES ('Inventory " + n + "', 1, 1, 1, 'Ongoing')", Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = sql.getGeneratedKeys();
            keys.next();
            policyID = keys.getInt(1);
            // This is the listener host row; its generated id links the settings row below to it.
            sql.executeUpdate("INSERT INTO jsams (name, hostname, uuid) VALUES ('Listener host " + n + "', 'l-" + n + "', 'l-" + n + "')", Statement.RETURN_GENERATED_KEYS);
            keys = sql.getGeneratedKeys();
            keys.next();
            // The status JSON carries BIND_ERROR; the alert must report both the listener's name
            // and its host's name.
            sql.executeUpdate("INSERT INTO hcl_settings (jsam_id, enabled, name, version, port, single_ips, range_ips, hcl_commands, device_inventory_field, hcl_field_type, hcl_status) VALUES ("
                    + keys.getInt(1) + ", 1, 'Listener " + n + "', 1, 2575, '', '', 'A02', -1, 0, '{\"statusCode\":\"BIND_ERROR\",\"statusMessage\":\"in use\"}')");
        }
        Account account = new Account();
        account.setID(accountID);
        // The service is taken from the running context rather than constructed, so its
        // dependencies are wired by Spring.
        WebNotificationService service = ContextLoader.getCurrentWebApplicationContext().getBean(WebNotificationService.class);

        // Gson serializes the returned list so that the alerts can be checked as JSON substrings;
        // the second argument is passed as null.
        String alerts = new Gson().toJson(service.getNotifications(account, null));
        // The certificate alert has id -1 and carries the remaining day count, 10.
        assertTrue(alerts, alerts.contains("{\"type\":\"GSX_CERT_WILL_EXPIRE\",\"id\":-1,\"params\":{\"days\":10}}"));
        assertTrue(alerts, alerts.contains("{\"type\":\"INVALID_REFERENCES_SCRIPTS\""));
        assertTrue(alerts, alerts.contains("FREQUENT_INVENTORY_COLLECTION_POLICY") && alerts.contains("\"name\":\"Inventory " + n + "\"") && alerts.contains("\"id\":" + policyID));
        assertTrue(alerts, alerts.contains("\"hclName\":\"Listener " + n + "\"") && alerts.contains("\"jsamName\":\"Listener host " + n + "\""));
        try (Connection db = ITSupport.jdbc())
        {
            // Gathering the alerts must also have stored a UI notification for the expired
            // certificate, assigned to object type 124 and object 0.
            assertTrue(db.createStatement().executeQuery("SELECT 1 FROM ui_notifications n JOIN ui_notification_assignments a ON a.notification_id = n.notification_id "
                    + "WHERE n.type = 'com.pelreren.objects.keystores.GSX_EXPIRED_CERTIFICATE' AND a.object_type_id = 124 AND a.object_id = 0").next());
        }
        try
        {
            // -1 is the certificate alert's id, not a stored patch notification, so deleting it
            // must throw ValidationException.
            service.deleteNotification(-1, account, null);
            fail();
        }
        catch (ValidationException expected)
        {
        }
    }

    private static byte[] keystoreExpiringInDays(int days, String password) throws Exception
    {
        // The key size is the provider's default; the pair only signs the self-signed certificate.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=GSX");
        // The multiplication is done in long arithmetic, so it cannot overflow int; for example,
        // 10 days gives 864000000 − 60000 ms from now.
        Date notAfter = new Date(System.currentTimeMillis() + days * 86400000L - 60000L);
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), notAfter, name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        // The entry alias is fixed, and the same password protects both the key entry and the
        // store.
        keystore.setKeyEntry("gsx", keys.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keystore.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
