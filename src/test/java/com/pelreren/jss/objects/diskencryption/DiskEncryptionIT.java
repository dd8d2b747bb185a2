/*
 * Exercises /JSSResource/diskencryptionconfigurations over HTTP as an admin created with create,
 * read and update rights. An institutional-key configuration is posted as XML, read by id and by
 * name, partly changed with PUT, and then posted again to provoke a duplicate-name refusal. The
 * certificate goes in and comes out as the same base64 text. Its key password comes back only as a
 * SHA-256 digest computed with HashUtils.
 */
package com.pelreren.jss.objects.diskencryption;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.utils.HashUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Over HTTP: a disk encryption configuration with an institutional key is created, read by id
 * and by name, and changed through /JSSResource/diskencryptionconfigurations; the key comes back
 * as base64 and its password only as a digest.
 */
public class DiskEncryptionIT
{
    /**
     * The admin account's password, sent with every request; the recovery key's own password is
     * "keypass".
     */
    private static final String PASSWORD = "Secret-24";
    /** A self-signed certificate (CN=FV2 IT), DER, base64. */
    private static final String CERTIFICATE = "MIIBeTCCAR+gAwIBAgIUbvEwSLDkpwHvFWJPeZcwOz1rO6gwCgYIKoZIzj0EAwIwETEPMA0GA1UEAwwGRlYyIElUMCAXDTI2MTIxMjEzMTcwMVoYDzIxMjYxMTE4MTMxNzAxWjARMQ8wDQYDVQQDDAZGVjIgSVQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASdjGA/SKDsaUDX2pGM6SQr1cf27yNVHTHzEyD3c+6v5PyLnUkRqCFxfTusjnfuuKb42ZlwUMFN1YkAVrXIqbQlo1MwUTAdBgNVHQ4EFgQUpU4fwwCXnDp0Bh4J7Sgy+nlAJmYwHwYDVR0jBBgwFoAUpU4fwwCXnDp0Bh4J7Sgy+nlAJmYwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiARjSH6ZzcLc62OpDWvfLmBB5hpABsg59ztNCplwIBG9QIhAPQq0rDEdN6ZBVmTfS0CXbcREI6N8xTbOjxJU5fwaDxo";

    @Test
    public void configurationIsCreatedReadAndChanged() throws Exception
    {
        // nanoTime keeps the account and the configuration name unique among earlier runs.
        String admin = "j24admin" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Disk Encryption Configurations", "Read Disk Encryption Configurations", "Update Disk Encryption Configurations");
        String name = "J24 config " + System.nanoTime();
        String body = "<disk_encryption_configuration><name>" + name + "</name><key_type>Institutional</key_type>"
            + "<file_vault_enabled_users>Management Account</file_vault_enabled_users><institutional_recovery_key>"
            + "<certificate_type>DER</certificate_type><password>keypass</password><data>" + CERTIFICATE + "</data>"
            + "</institutional_recovery_key></disk_encryption_configuration>";

        // A POST to id/0 creates the configuration; the 201 body carries the new id.
        ITSupport.Reply created = http("POST", "/JSSResource/diskencryptionconfigurations/id/0", "application/xml", body, admin, PASSWORD);
        assertEquals(created.body, 201, created.status);
        // The first <id> with digits in the reply is taken as the new configuration's id.
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(created.body);
        assertTrue(created.body, id.find());

        String byID = http("GET", "/JSSResource/diskencryptionconfigurations/id/" + id.group(1), null, null, admin, PASSWORD).body;
        assertTrue(byID, byID.contains("<name>" + name + "</name><key_type>Institutional</key_type><file_vault_enabled_users>Management Account</file_vault_enabled_users>"));
        // The password element carries a since attribute and the SHA-256 digest of "keypass",
        // never the password itself.
        assertTrue(byID, byID.contains("<certificate_type>DER</certificate_type><password since=\"9.23\">"
            + HashUtils.hash("keypass", HashUtils.HashAlgorithm.SHA256) + "</password><data>" + CERTIFICATE + "</data>"));
        // Spaces in the name are sent as %20 in the path.
        String byName = http("GET", "/JSSResource/diskencryptionconfigurations/name/" + name.replace(" ", "%20"), null, null, admin, PASSWORD).body;
        assertTrue(byName, byName.contains("<id>" + id.group(1) + "</id>"));

        // The PUT body leaves out the name and the recovery key, and the reread checks that the
        // certificate data survives the change.
        ITSupport.Reply changed = http("PUT", "/JSSResource/diskencryptionconfigurations/id/" + id.group(1), "application/xml",
            "<disk_encryption_configuration><key_type>Individual and Institutional</key_type><file_vault_enabled_users>Current or Next User</file_vault_enabled_users></disk_encryption_configuration>", admin, PASSWORD);
        assertEquals(changed.body, 200, changed.status);
        String reread = http("GET", "/JSSResource/diskencryptionconfigurations/id/" + id.group(1), null, null, admin, PASSWORD).body;
        assertTrue(reread, reread.contains("<key_type>Individual and Institutional</key_type><file_vault_enabled_users>Current or Next User</file_vault_enabled_users>")
            && reread.contains("<data>" + CERTIFICATE + "</data>"));

        // Posting the same body again, this time without an id in the path, is refused with 409
        // because the name already exists.
        ITSupport.Reply duplicate = http("POST", "/JSSResource/diskencryptionconfigurations", "application/xml", body, admin, PASSWORD);
        assertEquals(409, duplicate.status);
        assertTrue(duplicate.body, duplicate.body.contains("Duplicate name"));
    }
}
