/*
 * Creates a startup message through the Spring-managed StartupMessageHelper, checks it in the full
 * message list, updates its description, reads it back and deletes it. The web context is started
 * once before the test so the helper bean is available.
 */
package com.pelreren.jss.objects.startupmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.spring.SpringBridge;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage half: startup messages are created, listed, updated and deleted.
 */
public class StartupMessageHelperTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void createsListsUpdatesAndDeletesAMessage()
    {
        StartupMessageHelper helper = SpringBridge.beans().getStartupMessageHelper();
        StartupMessage message = new StartupMessage();
        message.setName("j5 " + System.nanoTime());
        message.setLanguageCode("en");
        message.setDescription("Server restarts at noon");
        // The null second argument is passed to create, update, read and delete alike; create sets
        // the id read on the next line.
        assertTrue(helper.create(message, null));
        int id = message.getID();
        assertTrue(listed(helper, id, "Server restarts at noon"));

        message.setDescription("Server restarts at one");
        assertTrue(helper.update(message, null));
        // The read after the update must return the new description, not the one from create.
        assertEquals("Server restarts at one", helper.read(id, null).getDescription());
        assertTrue(listed(helper, id, "Server restarts at one"));

        assertTrue(helper.delete(message, null));
        // A read of a deleted id gives null.
        assertNull(helper.read(id, null));
    }

    /**
     * Finds the message by id in the full list and compares only the first match's description; an
     * id not in the list gives false.
     */
    private static boolean listed(StartupMessageHelper helper, int id, String description)
    {
        for (StartupMessage listed : helper.getMessages())
        {
            if (listed.getID() == id)
            {
                return description.equals(listed.getDescription());
            }
        }
        return false;
    }
}
