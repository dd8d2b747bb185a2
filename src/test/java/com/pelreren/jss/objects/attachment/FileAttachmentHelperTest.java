/*
 * Exercises FileAttachmentHelper from a started webapp context. An attachment with unique contents
 * is created and linked to a computer and a peripheral that exist here only as ids. The links and
 * the contents are then read back, and the attachment is unlinked one object at a time. stored()
 * queries the attachments table directly, showing that the row survives while a link remains and
 * is gone after the last one.
 */
package com.pelreren.jss.objects.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.spring.SpringBridge;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An attachment is stored, linked to two objects, read back, and deleted once its last link
 * is removed.
 */
public class FileAttachmentHelperTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void storesLinksReadsAndDeletesTheLastUnlinkedCopy() throws Exception
    {
        FileAttachmentHelper helper = SpringBridge.beans().getFileAttachmentHelper();
        // The nanoTime suffix makes the bytes unique, so the contents comparison cannot match an
        // older attachment.
        byte[] contents = ("j58 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        FileAttachment attachment = new FileAttachment();
        attachment.setName("j58.txt");
        attachment.setFileType("text/plain");
        attachment.setContents(contents);
        assertTrue(helper.create(attachment, null));
        // The id is read after create, which sets it on the object.
        int id = attachment.getID();

        Computer computer = new Computer();
        // Only ids are set, and no computer or peripheral rows are inserted by this test.
        computer.setID(5801);
        Peripheral peripheral = new Peripheral();
        peripheral.setID(5802);
        helper.assignAttachmentToObject(attachment, computer);
        helper.assignAttachmentToObject(attachment, peripheral);

        // A fresh object holding just the id makes the lookup fill the computer and peripheral
        // lists from the stored links.
        FileAttachment linked = new FileAttachment();
        linked.setID(id);
        helper.lookupAssignedAssets(linked);
        assertEquals(5801, linked.getComputers().get(0).getID());
        assertEquals(5802, linked.getPeripherals().get(0).getID());
        assertArrayEquals(contents, helper.getFileContents(id));

        helper.unassignAttachmentToObject(attachment, computer);
        // Still linked to the peripheral, so the attachment row remains.
        assertTrue(stored(id));
        helper.unassignAttachmentToObject(attachment, peripheral);
        // The last link is gone, so the row is deleted.
        assertFalse(stored(id));
    }

    /**
     * True when a row with this id exists in attachments.
     */
    private static boolean stored(int id) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT 1 FROM attachments WHERE attachment_id=?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        }
    }
}
