/*
 * Starts the web application context once, then calls Spring-provided helpers directly. One case
 * writes a computer key through FileVault2ComputerKeyHelper and reads its stored column back over
 * a separate JDBC connection. It then compares the live and deleted ID lists before and after
 * delete. The other case round-trips a DiskEncryption through DiskEncryptionHelper, both by ID and
 * by name. Both cases need WebappContext.start to have run so that SpringBridge.beans() can hand
 * out the helpers.
 */
package com.pelreren.jss.objects.diskencryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileVault 2 computer keys are kept encrypted at rest and soft-deleted; a disk encryption
 * configuration is created and read back.
 */
public class DiskEncryptionStorageTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void savesAKeyEncryptedAtRestAndSoftDeletesIt() throws Exception
    {
        FileVault2ComputerKeyHelper helper = SpringBridge.beans().getFileVault2ComputerKeyHelper();
        // The computer ID comes from the clock so that repeated runs rarely reuse one: nanoTime
        // modulo 100,000,000 stays below that bound, and 1000 is added on top.
        int computerId = (int) (System.nanoTime() % 100000000L) + 1000;
        FileVault2ComputerKey key = new FileVault2ComputerKey();
        key.setComputerId(computerId);
        key.setIndividualKey("ABCD-EFGH-J59");
        key.setDisk("disk0s2");
        key.setStatus(Computer.FileVault2ValidStatus.VALID);
        assertTrue(helper.create(key, null));

        // A one-element list shows that create assigned the ID and that no other live key exists
        // for this computer ID.
        assertEquals(Collections.singletonList(key.getID()), helper.getFileVault2ComputerKeyIDs(computerId));
        assertEquals("ABCD-EFGH-J59", helper.getFileVault2ComputerKeys(computerId, null).get(0).getIndividualKey());
        // Reads the raw column outside the helper, so the check sees what is at rest rather than
        // what the helper returns decrypted; it only requires a non-null value that does not
        // contain the plain key.
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT individual_key_encrypted FROM file_vault_2_computer_key WHERE id=?");
            ps.setInt(1, key.getID());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertNotNull(rs.getString(1));
            assertFalse(rs.getString(1).contains("ABCD-EFGH-J59"));
        }

        // After delete the key drops out of the live ID list but appears in the deleted list, so
        // the row is marked rather than removed.
        assertTrue(helper.delete(key, null));
        assertTrue(helper.getFileVault2ComputerKeyIDs(computerId).isEmpty());
        assertEquals(Collections.singletonList(key.getID()), helper.getDeletedFileVault2ComputerKeyIDs(computerId));
    }

    @Test
    public void createsAndReadsADiskEncryptionConfiguration()
    {
        DiskEncryptionHelper helper = SpringBridge.beans().getDiskEncryptionHelper();
        DiskEncryption configuration = new DiskEncryption();
        // The nanoTime suffix keeps getDiskEncryptionByName from matching a configuration left
        // from an earlier run.
        configuration.setName("j59 " + System.nanoTime());
        configuration.setKeyType(DiskEncryption.EncryptionKeyType.INDIVIDUAL);
        configuration.setManagementAccountEnabled(true);
        assertTrue(helper.create(configuration, null));

        DiskEncryption read = helper.read(configuration.getID(), null);
        assertEquals(configuration.getName(), read.getName());
        assertEquals(DiskEncryption.EncryptionKeyType.INDIVIDUAL, read.getKeyType());
        assertTrue(read.isManagementAccountEnabled());
        assertEquals(configuration.getID(), helper.getDiskEncryptionByName(configuration.getName()).getID());
    }
}
