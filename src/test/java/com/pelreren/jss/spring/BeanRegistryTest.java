/*
 * Two integration tests run against a started web application and its database. The first writes a
 * building row with plain JDBC and reads it back through the bean accessor that SpringBridge hands
 * out. The second rewinds the newest schema record to 9.6, reruns the after-helpers upgrade
 * actions and checks the startup messages they insert. The class-level start must succeed before
 * either test touches SpringBridge or the schema. Both tests share one live database, so they
 * either make rows unique with System.nanoTime() or compare only rows past the current maximum id.
 */
package com.pelreren.jss.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.changeactions._9_7.AddDefaultStartupMessages;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bean registry: the running context hands out SpringBeanAccessorImpl, whose beans work, and
 * the 9.7 upgrade action reaches the startup message helper through it.
 */
public class BeanRegistryTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        // The started context must not carry the initialization-failure attribute; otherwise every
        // test below would fail for a reason that has nothing to do with the registry.
        assertNull(WebappContext.start().getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
    }

    @Test
    public void readsABuildingStoredWithJdbcThroughTheRegistry() throws Exception
    {
        // The nanoTime suffix makes the name unique on a shared database, so the name check below
        // can only pass for the row inserted here.
        String name = "Registry building " + System.nanoTime();
        int id;
        try (Connection db = ITSupport.jdbc())
        {
            // RETURN_GENERATED_KEYS lets the auto-increment id be read back, and the registry
            // lookup takes that id as a string.
            PreparedStatement ps = db.prepareStatement("INSERT INTO buildings (name, city) VALUES (?, 'Lyon')", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            id = keys.getInt(1);
        }
        // The accessor must be SpringBeanAccessorImpl, so the read below goes through that
        // implementation's wiring.
        assertTrue(SpringBridge.beans() instanceof SpringBeanAccessorImpl);
        Building building = SpringBridge.beans().getBuildingHelper().getBuildingByID(Integer.toString(id));
        assertEquals(name, building.getName());
        assertEquals("Lyon", building.getCity());
    }

    @Test
    public void upgradeFromBefore97AddsTheDefaultStartupMessages() throws Exception
    {
        String action = AddDefaultStartupMessages.class.getCanonicalName();
        int lastMessage;
        try (Connection db = ITSupport.jdbc())
        {
            // COALESCE turns the NULL maximum of an empty table into 0, so the later "id >
            // lastMessage" query still returns every row the upgrade adds.
            ResultSet rs = db.createStatement().executeQuery("SELECT COALESCE(MAX(startup_message_localized_id), 0) FROM startup_messages_localized");
            rs.next();
            lastMessage = rs.getInt(1);
            // The latest schema record now says 9.6 and that the action has not run.
            PreparedStatement ps = db.prepareStatement("UPDATE db_schema_information SET version='9.6', processed_actions=TRIM(BOTH ',' FROM REPLACE(CONCAT(',', processed_actions, ','), ?, ',')) "
                    + "ORDER BY version_change_date_epoch DESC, id DESC LIMIT 1");
            // The SQL wraps processed_actions in commas, replaces ",<action>," with one comma and
            // trims the ends. For example, "A,X,B" with X as this action becomes ",A,X,B," then
            // ",A,B," then "A,B". The surrounding commas keep an action whose name merely contains
            // this one from being cut.
            ps.setString(1, "," + action + ",");
            // Exactly one row must change: ORDER BY the change epoch, then id, with LIMIT 1 picks
            // only the newest record.
            assertEquals(1, ps.executeUpdate());
        }

        // As the start upgrades the schema.
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        // A fresh VerifyDatabaseSchema reads the record just rewritten, so it must report 9.6.
        schema.lookupExistingSchema();
        assertEquals("9.6", schema.getDatabaseSchemaVersion());
        // This runs the AFTER_HELPERS actions the way an upgrade from 9.6 would. The checks below
        // expect AddDefaultStartupMessages among them, since its name no longer appears in
        // processed_actions; recordSchemaUpdate then writes a new schema record.
        assertTrue(DatabaseVersionAction.execute(VersionActionOrder.AFTER_HELPERS, schema.getDatabaseSchemaVersion(), schema, schema.getExistingTables()));
        assertTrue(schema.recordSchemaUpdate());

        List<String> added = new ArrayList<String>();
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT language_code, message_description FROM startup_messages_localized WHERE startup_message_localized_id>? ORDER BY startup_message_localized_id");
            ps.setInt(1, lastMessage);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // Each row keeps its language code plus the text between the first blank line and
                // the last newline of its description; for example "en" with "Title\n\nWe'll be
                // back.\nEnd" gives "en:We'll be back.".
                added.add(rs.getString(1) + ":" + rs.getString(2).substring(rs.getString(2).indexOf("\n\n") + 2, rs.getString(2).lastIndexOf('\n')));
            }
        }
        // Rows are read in id order, so the action must have inserted English, then French, then
        // German.
        assertEquals(Arrays.asList("en:We'll be back.", "fr:Bientôt de retour.", "de:Wir sind bald wieder da."), added);

        VerifyDatabaseSchema after = new VerifyDatabaseSchema();
        after.lookupExistingSchema();
        // processed_actions is checked by substring, so the action's name must appear in the
        // newest record that recordSchemaUpdate wrote.
        assertTrue("the action is recorded again", after.getLastSchemaUpdate().getProcessedActions().contains(action));
    }
}
