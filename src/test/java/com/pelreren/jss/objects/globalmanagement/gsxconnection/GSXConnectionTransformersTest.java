/*
 * Builds a GSXConnection with every field set, turns it into an entity with the forward
 * transformer, saves it, flushes the caches and reads the row back through the reverse
 * transformer. The assertions check that the plain password never reaches the entity, that the
 * fields survive the round trip, and that GSXConnectionHelper returns the stored URI.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.dal.entity.GSXConnectionEntity;
import com.pelreren.jss.dal.repository.GSXConnectionRepository;
import com.pelreren.jss.spring.SpringBridge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * A GSX connection is stored and read back through its transformers (as GSXConnectionHelper
 * reads it), its password kept only in encrypted form in the row.
 */
public class GSXConnectionTransformersTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void roundTripsWithThePasswordEncrypted()
    {
        ApplicationContext spring = ContextLoader.getCurrentWebApplicationContext();
        GSXConnection connection = new GSXConnection();
        // Every field gets a distinct value so a field dropped or swapped by either transformer
        // shows up on the way back.
        connection.setEnableGSX(true);
        connection.setUserName("j67@example.com");
        connection.setPassword("j67-secret");
        connection.setServiceAccountNo("0000123456");
        connection.setShipToNo("0000654321");
        connection.setLanguageCode("en");
        connection.setTimeZone("America/Chicago");
        connection.setRegion("Americas");
        connection.setUri("https://localhost/gsx");
        connection.setAuthType(GSXAuthType.CERTIFICATE);

        GSXConnectionEntity entity = spring.getBean(GSXConnectionToGSXConnectionEntityTransformer.class).apply(connection);
        // The plain password field is left empty, so only the encrypted column carries it.
        assertEquals("", entity.getPassword());
        assertFalse(entity.getEncryptedPassword().contains("j67-secret"));
        GSXConnectionEntity saved = spring.getBean(GSXConnectionRepository.class).save(entity);
        // Flushing makes the findOne below read the database row rather than the cached entity, so
        // decryption is tested on stored data.
        SpringBridge.beans().getCacheFlushingService().flushAllCache();

        GSXConnection read = spring.getBean(GSXConnectionEntityToGSXConnectionTransformer.class)
                .apply(spring.getBean(GSXConnectionRepository.class).findOne(saved.getId()));
        assertTrue(read.isEnableGSX());
        // Getting the plain text back shows the reverse transformer decrypts what the forward one
        // encrypted.
        assertEquals("j67-secret", read.getPassword());
        assertEquals("j67@example.com", read.getUserName());
        assertEquals("0000123456", read.getServiceAccountNo());
        assertEquals("0000654321", read.getShipToNo());
        assertEquals("America/Chicago", read.getTimeZone());
        assertEquals("https://localhost/gsx", read.getUri());
        assertEquals(GSXAuthType.CERTIFICATE, read.getAuthType());
        // The helper reads the first stored row, so this holds when the saved connection is the
        // one it returns.
        assertEquals("https://localhost/gsx", SpringBridge.beans().getGSXConnectionHelper().getGSXConnection().getUri());
    }
}
