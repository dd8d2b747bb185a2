/*
 * Tests the schema check against a live database. runSchemaCheck does a lookup and then
 * applySchemaChanges, which creates the tables that the lookup did not find; a later run must
 * leave an existing table's definition and rows as they were. A second test builds its own latin1
 * table, runs TableMySQL's encoding update on that table alone, and checks the column character
 * sets in information_schema and the text read back.
 */
package com.pelreren.jss.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The schema check creates the tables a database lacks through TableMySQL, leaves existing
 * tables and rows alone on a second run, and the utf8 conversion re-encodes a table of another
 * character set.
 */
public class VerifyDatabaseSchemaTest
{
    /**
     * The lookup fills getExistingTables, and applySchemaChanges adds to it the tables it creates,
     * as the first test checks.
     */
    private static VerifyDatabaseSchema runSchemaCheck()
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        return schema;
    }

    @Test
    public void createsMissingTablesAndKeepsExistingOnes() throws Exception
    {
        // A first run makes sure both tables exist before they are dropped.
        runSchemaCheck();
        try (Connection db = ITSupport.jdbc(); Statement st = db.createStatement())
        {
            st.execute("DROP TABLE departments");
            st.execute("DROP TABLE directory_bindings");

            VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
            schema.lookupExistingSchema();
            // The fresh lookup reflects the drop, so the table is absent until applySchemaChanges
            // recreates it.
            assertFalse(schema.getExistingTables().containsKey("departments"));
            assertTrue(schema.applySchemaChanges());
            assertTrue(schema.getExistingTables().get("departments").getColumnsHM().containsKey("name"));
            assertTrue(schema.getExistingTables().get("directory_bindings").getColumnsHM().containsKey("password"));

            st.execute("INSERT INTO departments (name) VALUES ('kept-by-second-run')");
            // The whole SHOW CREATE TABLE text is compared before and after a second run, so any
            // change to a column, index or table option fails the test.
            String before = showCreate(st, "departments");
            runSchemaCheck();
            assertEquals(before, showCreate(st, "departments"));
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM departments WHERE name='kept-by-second-run'"))
            {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    public void convertsTableOfAnotherCharsetToUtf8() throws Exception
    {
        // A per-run table name keeps an earlier run's leftover from clashing; the finally block
        // drops the table.
        String name = "charset_probe_" + System.nanoTime();
        try (Connection db = ITSupport.jdbc(); Statement st = db.createStatement())
        {
            st.execute("CREATE TABLE " + name + " (id int primary key, label varchar(40) NOT NULL DEFAULT '', notes text)"
                    + " CHARACTER SET latin1 COLLATE latin1_swedish_ci");
            // utf8 bytes stored under the latin1 label, as a utf8 client on a latin1 table leaves them
            st.execute("INSERT INTO " + name + " VALUES (1, UNHEX('636166C3A9'), UNHEX('6E61C3AF7665'))");
            try
            {
                TableMySQL table = new TableMySQL();
                table.setName(name);
                // The table's existing schema is looked up before updateTableEncoding runs on it.
                table.lookupExistingTableSchema();
                assertTrue(table.updateTableEncoding());

                try (ResultSet rs = st.executeQuery("SELECT COLUMN_NAME, CHARACTER_SET_NAME, COLLATION_NAME FROM information_schema.COLUMNS"
                        + " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='" + name + "' AND CHARACTER_SET_NAME IS NOT NULL"))
                {
                    int columns = 0;
                    while (rs.next())
                    {
                        columns++;
                        // Both utf8 and utf8mb3 are accepted, since newer MySQL servers report the
                        // same character set under the mb3 name.
                        assertTrue(rs.getString(1), rs.getString(2).matches("utf8(mb3)?"));
                        assertTrue(rs.getString(1), rs.getString(3).matches("utf8(mb3)?_unicode_ci"));
                    }
                    // Only label and notes have a character set; id has none and is filtered out
                    // by the query.
                    assertEquals(2, columns);
                }
                try (ResultSet rs = st.executeQuery("SELECT label, notes FROM " + name))
                {
                    rs.next();
                    // These values read back only if the conversion reinterprets the stored bytes
                    // as utf8 rather than transcoding them as latin1 characters.
                    assertEquals("caf\u00e9", rs.getString(1));
                    assertEquals("na\u00efve", rs.getString(2));
                }
            }
            finally
            {
                st.execute("DROP TABLE " + name);
            }
        }
    }

    /**
     * Column 2 of SHOW CREATE TABLE holds the full CREATE statement.
     */
    private static String showCreate(Statement st, String table) throws Exception
    {
        try (ResultSet rs = st.executeQuery("SHOW CREATE TABLE " + table))
        {
            rs.next();
            return rs.getString(2);
        }
    }
}
