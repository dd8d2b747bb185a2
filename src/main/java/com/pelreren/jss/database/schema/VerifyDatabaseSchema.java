package com.pelreren.jss.database.schema;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.server.Versions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * Brings the database to the schema in database/schema.txt and keeps the record of schema
 * updates in db_schema_information: the version the schema was brought to and the version actions
 * processed so far. At start: lookupExistingSchema, the BEFORE_CHANGE_ACTIONS actions,
 * applySchemaChanges, the AFTER_CHANGE_ACTIONS and AFTER_HELPERS actions, recordSchemaUpdate.
 */
public class VerifyDatabaseSchema
{
    private static final Logger jamfLog = Logger.getLogger(VerifyDatabaseSchema.class);

    private static final String SCHEMA_RESOURCE = "/database/schema.txt";
    private static final String CHANGE_ACTION_PACKAGE = "com.pelreren.jss.database.schema.changeactions";
    private static final String SCHEMA_INFORMATION_TABLE = "db_schema_information";
    /** The schema version of a database with tables but no schema record yet. */
    private static final String NO_VERSION = "0";

    /**
     * Scanning the package is costly, so it is done once and shared; the getter is synchronized
     * for that reason.
     */
    private static Reflections changeActionPackage;

    private Map<String, Table> existingTables = new HashMap<String, Table>();
    /**
     * An id of -1 means no row in db_schema_information backs this record, so recordSchemaUpdate
     * inserts a new row.
     */
    private SchemaUpdate lastSchemaUpdate = new SchemaUpdate(-1, NO_VERSION, new LinkedHashSet<String>());
    private final Set<String> processedActionsThisRun = new LinkedHashSet<String>();

    /**
     * One row of db_schema_information: a version the schema was brought to, when, and the
     * actions processed up to now. There is one row a version.
     */
    public static class SchemaUpdate
    {
        private final int id;
        private final String version;
        private final Set<String> processedActions;

        SchemaUpdate(int id, String version, Set<String> processedActions)
        {
            this.id = id;
            this.version = version;
            this.processedActions = processedActions;
        }

        public String getVersion()
        {
            return version;
        }

        /** Canonical class names of the version actions that have run successfully. */
        public Set<String> getProcessedActions()
        {
            return processedActions;
        }
    }

    public static synchronized Reflections getChangeActionPackage()
    {
        if (changeActionPackage == null)
        {
            changeActionPackage = new Reflections(CHANGE_ACTION_PACKAGE);
        }
        return changeActionPackage;
    }

    public static void logInitStatus(String status)
    {
        jamfLog.info(status);
    }

    public static void logInitStatus(String status, String detail)
    {
        jamfLog.info(status + " " + detail);
    }

    /**
     * The server variables (SHOW VARIABLES) by name; empty when they cannot be read.
     */
    public static Map<String, String> getDatabaseVariables()
    {
        // If reading fails partway, the variables read so far are returned.
        Map<String, String> variables = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SHOW VARIABLES");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                variables.put(rs.getString("Variable_name"), rs.getString("Value"));
            }
        }
        catch (SQLException e)
        {
            jamfLog.error("Error reading database variables", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return variables;
    }

    /**
     * Reads every table of the database and the last schema update record.
     */
    public void lookupExistingSchema()
    {
        Map<String, Table> tables = new HashMap<String, Table>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SHOW TABLES");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                Table table = new TableMySQL();
                table.setName(rs.getString(1));
                tables.put(table.getName(), table);
            }
        }
        catch (SQLException e)
        {
            // Without the table list the schema cannot be checked, so start-up stops here.
            throw new IllegalStateException("Error listing tables", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        for (Table table : tables.values())
        {
            // Each table is read only after the listing statement has been closed.
            table.lookupExistingTableSchema();
        }
        existingTables = tables;
        if (existingTables.containsKey(SCHEMA_INFORMATION_TABLE))
        {
            // When the table has no row yet, lastSchemaUpdate is left as it was.
            lookupLastSchemaUpdate();
        }
        else if (existingTables.isEmpty())
        {
            // A new database is created at this code's version: no version action is due for it.
            Set<String> actions = new LinkedHashSet<String>();
            for (Class<?> action : getChangeActionPackage().getTypesAnnotatedWith(VersionChange.class))
            {
                actions.add(action.getCanonicalName());
            }
            lastSchemaUpdate = new SchemaUpdate(-1, Versions.getJssVersion(), actions);
        }
    }

    private void lookupLastSchemaUpdate()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT id, version, processed_actions FROM db_schema_information "
                    + "ORDER BY version_change_date_epoch DESC, id DESC LIMIT 1");
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                Set<String> processed = new LinkedHashSet<String>();
                String actions = rs.getString("processed_actions");
                // Stored as a comma-joined list; a null or blank value gives an empty set.
                if (StringUtils.isNotBlank(actions))
                {
                    processed.addAll(Arrays.asList(actions.split(",")));
                }
                lastSchemaUpdate = new SchemaUpdate(rs.getInt("id"), rs.getString("version"), processed);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Error reading the last schema update", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Creates each table of the schema resource that the database lacks and adds the columns and
     * composite keys that existing tables lack, then reads the schema again. False when any of it
     * failed.
     */
    public boolean applySchemaChanges()
    {
        Map<String, Table> definedTables = readSchemaResource();
        if (definedTables == null)
        {
            return false;
        }
        boolean success = true;
        for (Table defined : definedTables.values())
        {
            Table existing = existingTables.get(defined.getName());
            if (existing != null)
            {
                // A failure is recorded and the remaining tables are still processed.
                success &= existing.addMissingColumns(defined);
                continue;
            }
            logInitStatus("Creating table " + defined.getName() + "...");
            PreparedStatement ps = null;
            try
            {
                ps = DataSource.prepareStatementForExecute(defined.getCreateStatement());
                DataSource.execute(ps);
            }
            catch (SQLException e)
            {
                jamfLog.error("Error creating table " + defined.getName(), e);
                success = false;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
        // Reads the database again so that existingTables includes the tables created here. This
        // can throw IllegalStateException as lookupExistingSchema does.
        lookupExistingSchema();
        return success;
    }

    /**
     * Reads the schema resource. Each table starts with a line "table NAME" followed by indented
     * lines, one a column: "NAME TYPE[(SIZE)] [pk] [auto] [index] [null] [default=LITERAL]", or one
     * a composite key: "key NAME COLUMN,COLUMN" or "unique NAME COLUMN,COLUMN". Without null or
     * default=, a column is NOT NULL with default 0 (numbers) or '' (character and text types);
     * columns of other types are nullable. Lines starting with # are comments.
     */
    private static Map<String, Table> readSchemaResource()
    {
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        InputStream in = VerifyDatabaseSchema.class.getResourceAsStream(SCHEMA_RESOURCE);
        if (in == null)
        {
            jamfLog.error("Missing resource " + SCHEMA_RESOURCE);
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            Table table = null;
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Indentation is not checked, since lines are trimmed. A blank line gives a single
                // empty word.
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#"))
                {
                    continue;
                }
                if (words[0].equals("table"))
                {
                    table = new TableMySQL();
                    table.setName(words[1]);
                    // A repeated table name replaces the earlier table with an empty one.
                    tables.put(table.getName(), table);
                }
                else if (words[0].equals("key") || words[0].equals("unique"))
                {
                    CompositeKey key = new CompositeKey();
                    key.setKeyName(words[1]);
                    key.setUnique(words[0].equals("unique"));
                    for (String column : words[2].split(","))
                    {
                        key.addColumnName(column);
                    }
                    // A key or column line before any table line, or a line with too few words,
                    // throws. The RuntimeException catch then turns that into a null result for
                    // the whole resource.
                    table.addCompositeKey(key);
                }
                else
                {
                    table.addColumn(parseColumn(words));
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            jamfLog.error("Error reading " + SCHEMA_RESOURCE, e);
            return null;
        }
        return tables;
    }

    private static Column parseColumn(String[] words)
    {
        Column c = new ColumnMySQL();
        c.setName(words[0]);
        String type = words[1];
        if (type.contains("("))
        {
            // For example, "varchar(255)" gives size 255 and type "varchar".
            c.setSize(Integer.parseInt(type.substring(type.indexOf('(') + 1, type.indexOf(')'))));
            type = type.substring(0, type.indexOf('('));
        }
        c.setType(type);
        // Flags are a set, so a repeated flag counts once; with several default= flags, the last
        // one wins.
        Set<String> flags = new LinkedHashSet<String>(Arrays.asList(words).subList(2, words.length));
        c.setPrimaryKey(flags.contains("pk"));
        c.setAutoIncrement(flags.contains("auto"));
        c.setIndex(flags.contains("index"));
        c.setAllowNull(flags.contains("null"));
        for (String flag : flags)
        {
            if (flag.startsWith("default="))
            {
                c.setDefaultValue(flag.substring("default=".length()));
            }
        }
        // Primary key columns never get an implied default.
        if (c.getDefaultValue() == null && !c.isAllowNull() && !c.isPrimaryKey())
        {
            // Matched without regard to case and after the size is removed, so "INT(11)" and
            // "decimal(10)" both get default 0.
            if (type.matches("(?i)(tiny|small|medium|big)?int|bit|float|double|decimal"))
            {
                c.setDefaultValue("0");
            }
            else if (c.getType() != Column.TYPE_OTHER)
            {
                // Written with its quotes, so ColumnMySQL uses the literal unchanged.
                c.setDefaultValue("''");
            }
            else
            {
                // Columns of any other type without a default become nullable instead.
                c.setAllowNull(true);
            }
        }
        return c;
    }

    /**
     * Records that the schema is at this code's version, with every action processed so far: a new
     * row when the version changed, otherwise the version's row gets the processed actions. False
     * when that failed.
     */
    public boolean recordSchemaUpdate()
    {
        // Actions processed before this run and those processed in it together make up the
        // recorded set.
        Set<String> processed = new LinkedHashSet<String>(lastSchemaUpdate.getProcessedActions());
        processed.addAll(processedActionsThisRun);
        String version = Versions.getJssVersion();
        // A version counts as unchanged only when a row for it exists (id != -1).
        boolean sameVersion = version.equals(lastSchemaUpdate.getVersion()) && lastSchemaUpdate.id != -1;
        // Nothing new to record, so the database is not touched.
        if (sameVersion && processed.equals(lastSchemaUpdate.getProcessedActions()))
        {
            return true;
        }
        PreparedStatement ps = null;
        try
        {
            int id = lastSchemaUpdate.id;
            // For example, a last row "9.1" with {A} and {B} processed this run: at code version
            // "9.1", that row is updated to "A,B"; at "9.2", a new "9.2" row is inserted with
            // "A,B".
            if (sameVersion)
            {
                ps = DataSource.prepareStatementForExecute("UPDATE db_schema_information SET processed_actions=? WHERE id=?");
                ps.setString(1, StringUtils.join(processed, ","));
                ps.setInt(2, id);
                DataSource.execute(ps);
            }
            else
            {
                ps = DataSource.prepareStatementForAutoID("INSERT INTO db_schema_information "
                        + "(version, version_change_date_epoch, processed_actions) VALUES (?, ?, ?)");
                ps.setString(1, version);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, StringUtils.join(processed, ","));
                // An id of -1 from here leaves the record without a row, and the next call inserts
                // again.
                id = DataSource.executeInsertAndReturnAutoID(ps);
            }
            lastSchemaUpdate = new SchemaUpdate(id, version, processed);
            // Cleared only after a successful write; on failure the actions stay queued for the
            // next call.
            processedActionsThisRun.clear();
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Error recording the schema update", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The version the schema was last brought to: this code's version for a database without
     * tables (with every version action counted as processed), "0" for one with tables but
     * without a record.
     */
    public String getDatabaseSchemaVersion()
    {
        return lastSchemaUpdate.getVersion();
    }

    public Map<String, Table> getExistingTables()
    {
        // Replaced by each lookupExistingSchema call.
        return existingTables;
    }

    public SchemaUpdate getLastSchemaUpdate()
    {
        return lastSchemaUpdate;
    }

    /** Canonical class names of the actions that succeeded in this run. */
    public Set<String> getProcessedActionsThisRun()
    {
        // The set itself, so actions added to it are written by the next recordSchemaUpdate.
        return processedActionsThisRun;
    }
}
