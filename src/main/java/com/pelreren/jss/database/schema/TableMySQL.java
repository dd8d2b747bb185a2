/*
 * MySQL implementation of Table: it reads a live table's columns, status and indexes into the
 * Table model, builds CREATE and ALTER statements from that model, and converts character set and
 * collation. lookupExistingTableSchema fills the columns, collation, size and key flags that
 * getCreateStatement, getPrimaryKey and the encoding methods later read. The ALTER methods join
 * fragments from the inherited statement queues into one ALTER TABLE, with column drops run as a
 * separate statement. Every query goes through DataSource, and errors are logged instead of
 * thrown, with some methods reporting them as a false return.
 */
package com.pelreren.jss.database.schema;

import com.google.common.base.Charsets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.SizeUtils;

import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

public class TableMySQL extends Table {

    private static final Logger jamfLog = Logger.getLogger(TableMySQL.class);

    /**
     * Only used to probe server support in isUTF84ByteCapable; created and converted tables use
     * the three-byte utf8 pair below.
     */
    private static final String ENCODING_COLLATION_4_BYTE = "utf8mb4_unicode_ci";
    private static final String ENCODING_CHARACTER_SET_4_BYTE = "utf8mb4";

    private static final String ENCODING_COLLATION = "utf8_unicode_ci";
    private static final String ENCODING_CHARACTER_SET = "utf8";

    public static final Charset JAVA_CHARSET = Charsets.UTF_8;

    /**
     * A byte count, 100 * 1024 * 1024 = 104857600, compared with getSize() in bytes; larger tables
     * get an extra status line with their size during conversion.
     */
    public static final Long WARNING_THRESHOLD_MB = 100 * 1024 * 1024L;

    /**
     * Emits one line per column, then a KEY or PRIMARY KEY line per flagged column, then the
     * composite keys; every fragment ends with a comma so the last one can be stripped before the
     * closing parenthesis.
     */
    @Override
    public String getCreateStatement() {
        StringBuffer create = new StringBuffer();

        // start building the create statement
        create.append("CREATE TABLE `" + getName() + "` (");

        for (Column c : getColumns()) {
            create.append("\n  " + c.getCreateStatement() + ",");
        }

        for (Column c : getColumns()) {
            // A column flagged both as index and as primary key gets only the KEY line, because
            // the else-if is not reached.
            if (c.isIndex()) {
                create.append("\n KEY `" + c.getName() + "` (`" + c.getName() + "`),");
            } else if (c.isPrimaryKey()) {
                create.append("\n PRIMARY KEY (`" + c.getName() + "`),");
            }
        }

        for (CompositeKey key : getCompositeKeys()) {
            // Use the composite key command without the leading " ADD"
            create.append("\n");
            create.append(getCompositeKeyCommand(key));
            create.append(",");
        }

        // remove the trailing ","
        create.deleteCharAt(create.length() - 1);
        create.append("\n");
        create.append(")");
        // Engine choice: MyISAM unless configuration supplies a default; the table's own engine
        // setting then overrides it, with InnoDB taken only when DataSource reports it available.
        // Example: configured default InnoDB and table engine MyISAM gives MyISAM.
        SQLUtils.Engine storageEngine = SQLUtils.Engine.MYISAM;
        if(DataSource.getDatabaseConfigurationSettings() != null)
        {
            storageEngine = DataSource.getDatabaseConfigurationSettings().getDefaultStorageEngine();
        }
        if(SQLUtils.Engine.MYISAM.getEngineName().equalsIgnoreCase(getStorageEngine()))
        {
            storageEngine = SQLUtils.Engine.MYISAM;
        }else if(SQLUtils.Engine.INNODB.getEngineName().equalsIgnoreCase(getStorageEngine()))
        {
            if(DataSource.isInnoDbAvailable()) {
                storageEngine = SQLUtils.Engine.INNODB;
            }
        }
        create.append(" ENGINE=" + storageEngine.getEngineName());
        // New tables get the same utf8 character set and utf8_unicode_ci collation that
        // updateTableEncoding converts existing tables to.
        create.append(" CHARACTER SET " + ENCODING_CHARACTER_SET);
        create.append(" COLLATE " + ENCODING_COLLATION);

        return create.toString();
    }

    /**
     * Step 1 changes the table default only when its collation differs; steps 2 and 3 run in
     * updateColumnEncodings either way, and its result is ANDed in, so a failure in either yields
     * false.
     */
    @Override
    public boolean updateTableEncoding() {
        boolean success = true;
        // These three tables are skipped entirely, columns included, and report success.
        if (getName().equals("connection_logs")
                || getName().equals("unix_executables")
                || getName().equals("unixapps")
                ) {
            jamfLog.debug("Skipping encoding update for " + getName());
            return success;
        }

        // Only the table collation is compared; a table already at utf8_unicode_ci skips this
        // ALTER.
        if (!getCollation().equals(ENCODING_COLLATION)) {
            // Above the threshold the status message adds the table size and a warning not to
            // restart.
            if (getSize() > WARNING_THRESHOLD_MB) {
                VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 1 of 3)...",
                        "Converting " + SizeUtils.bytesToDisplaySize(getSize())
                                + "... Do not restart your JSS.");
            } else {
                VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 1 of 3)...");
            }
            PreparedStatement ps = null;
            try {

                // The table name is concatenated because JDBC parameters can bind values, not
                // identifiers.
                String sqlString = "ALTER TABLE " + getName() + " CHARACTER SET " + ENCODING_CHARACTER_SET
                        + " COLLATE " + ENCODING_COLLATION;
                ps = DataSource.prepareStatementForExecute(
                        sqlString);
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Change Encoding: " + e.toString(),e);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        success &= updateColumnEncodings();
        return success;
    }

    /**
     * Converts qualifying columns with two ALTERs: first to a binary type, then back to the
     * column's definition from getCreateStatement. MySQL keeps the bytes when text becomes binary
     * and reads them in the new character set when it changes back, so stored data is relabeled
     * rather than transcoded.
     */
    @Override
    public boolean updateColumnEncodings() {
        boolean success = true;
        StringBuffer CHANGE_TO_BINARY = new StringBuffer();
        CHANGE_TO_BINARY.append("ALTER TABLE " + getName() + " ");

        StringBuffer CHANGE_TO_ENCODED = new StringBuffer();
        // MySQL's IGNORE here lets rows that would collide on a unique key after re-encoding be
        // dropped instead of failing the statement.
        CHANGE_TO_ENCODED.append("ALTER IGNORE TABLE " + getName() + " ");
        boolean proceed = false;
        for (Column c : getColumns()) {
            // A column qualifies only when both character set and collation are known and both
            // differ from utf8 and utf8_unicode_ci.
            if (c.getCharacterSet() != null
                    && c.getCollation() != null
                    && !c.getCharacterSet().equals(ENCODING_CHARACTER_SET)
                    && !c.getCollation().equals(ENCODING_COLLATION)) {

                // Columns of type code 3 go through VARBINARY and type code 6 through LONGBLOB;
                // columns of any other type are not converted.
                if (c.getType() == 3) {
                    proceed = true;

                    // VARBINARY size is six times the column size, capped at 992; a longer stored
                    // value fails the binary step (it has no IGNORE) rather than being cut to fit.
                    int varbinarySize = c.getSize() * 6;
                    // Example: size 100 gives VARBINARY(600); size 200 gives 1200, capped to
                    // VARBINARY(992).
                    if (varbinarySize >= 992) {
                        varbinarySize = 992;
                    }
                    CHANGE_TO_BINARY.append(" CHANGE " + c.getName() + " " + c.getName());
                    CHANGE_TO_BINARY.append(" VARBINARY(" + varbinarySize + "),");
                    // CHANGE needs the old name followed by a full column definition, which here
                    // is getCreateStatement()'s text appended directly after the name.
                    CHANGE_TO_ENCODED.append(" CHANGE " + c.getName() + c.getCreateStatement() + ",");

                } else if (c.getType() == 6) {

                    // certain large data columns are left unconverted
                    boolean shouldSkipTable = (getName().equals("computer_installed_certificates")
                            || getName().equals("mobile_device_installed_certificates"))
                            && c.getName().equals("certificate_data");

                    boolean shouldSkipColumnInTable = (getName().equals("printers")
                            && c.getName().equals("contents"))
                            || (getName().equals("mobile_device_configuration_profiles")
                            && c.getName().equals("setting"))
                            || (getName().equals("os_x_configuration_profiles")
                            && c.getName().equals("setting"));

                    // Skipped columns are left out of both ALTERs and do not set proceed, so a
                    // table whose only candidates are skipped runs nothing.
                    if (shouldSkipTable || shouldSkipColumnInTable) {
                        continue;
                    }

                    proceed = true;

                    CHANGE_TO_BINARY.append(" CHANGE " + c.getName() + " " + c.getName());
                    CHANGE_TO_BINARY.append(" LONGBLOB,");
                    CHANGE_TO_ENCODED.append(" CHANGE " + c.getName() + c.getCreateStatement() + ",");
                }
            }
        }
        // proceed is set only after a CHANGE clause was appended, so each buffer is sure to end
        // with a comma to strip.
        if (proceed) {
            PreparedStatement ps = null;
            try {
                CHANGE_TO_BINARY.deleteCharAt(CHANGE_TO_BINARY.length() - 1);
                CHANGE_TO_ENCODED.deleteCharAt(CHANGE_TO_ENCODED.length() - 1);

                if (getSize() > WARNING_THRESHOLD_MB) {
                    VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 2 of 3)...",
                            "Converting " + SizeUtils.bytesToDisplaySize(getSize())
                                    + "... Do not restart your JSS.");
                } else {
                    VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 2 of 3)...");
                }
                // The two ALTERs are separate statements: if the second one fails, the columns
                // stay in the binary form from the first and the method returns false.
                ps = DataSource.prepareStatementForExecute(CHANGE_TO_BINARY.toString());
                DataSource.execute(ps);
                if (getSize() > WARNING_THRESHOLD_MB) {
                    VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 3 of 3)...",
                            "Converting " + SizeUtils.bytesToDisplaySize(getSize())
                                    + "... Do not restart your JSS.");
                } else {
                    VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 3 of 3)...");
                }
                ps = DataSource.prepareStatementForExecute(CHANGE_TO_ENCODED.toString());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Updating encoding: " + e.toString(),e);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return success;
    }

    /**
     * Runs four queries in order: full column details, table status, then SHOW INDEXES twice. Each
     * section catches and logs its own errors, so a later section still runs after an earlier one
     * fails.
     */
    @Override
    public void lookupExistingTableSchema() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sqlString = "";

        Map<String, String> compositeKeyNames = null;
        
        try {
            sqlString = "SHOW FULL COLUMNS FROM " + this.getName();
            ps = DataSource.prepareStatementForExecuteQuery(
                    sqlString);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Column c = new ColumnMySQL();
                // Example: 'varchar(255)' gives type varchar and size 255; 'decimal(10,2)' gives
                // size 10; 'int(11) unsigned' gives type int; an enum value list such as ('a','b')
                // fails to parse, so size stays -1.
                String type = rs.getString("Type");

                // these are only present if the default is set,
                // a blob or text column wont have this field
                String dv;
                dv = rs.getString("Default");

                int size = -1;
                if (type.contains("(")) {
                    String s = type.substring(type.indexOf("(") + 1);
                    s = s.substring(0, s.indexOf(")"));
                    if(s.contains(","))
                    {
                        s = s.substring(0, s.indexOf(","));
                    }
                    type = type.substring(0, type.indexOf("("));
                    try {
                        size = Integer.parseInt(s);
                    } catch (NumberFormatException nfe) {
                        // enum/set value lists are not sizes; size stays -1
                    }
                }
                // get the attributes
                c.setName(rs.getString("Field"));
                boolean isNullable;

                // BooleanUtils.toBoolean maps the 'YES' that SHOW FULL COLUMNS reports to true and
                // 'NO' to false.
                isNullable = BooleanUtils.toBoolean(rs.getString("Null"));

                c.setAllowNull(isNullable);
                c.setComment(rs.getString("Comment"));
                c.setType(type);
                c.setSize(size);
                // set the default value if one was set
                if (dv != null) {
                    c.setDefaultValue(dv);
                }
                c.setAutoIncrement(rs.getString("Extra").equals("auto_increment"));
                // Key reports 'PRI' for primary key columns; index flags come later from SHOW
                // INDEXES.
                c.setPrimaryKey(rs.getString("Key").equals("PRI"));
                // Only the collation is read here; this method sets no character set on the
                // column.
                c.setCollation(rs.getString("Collation"));

                addColumn(c);
            }
        } catch (Exception e) {
            jamfLog.error("Show columns.", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // get additional information
        try {
            // The table name is bound as a parameter here because it is a value in the WHERE
            // clause, not an identifier.
            sqlString = "SHOW TABLE STATUS WHERE name=?";
            ps = DataSource.prepareStatementForExecuteQuery(
                    sqlString);
            ps.setString(1, this.getName());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                // If no status row matches, collation and size keep their previous values.
                setCollation(rs.getString("Collation"));
                // Size is the sum of data_length and index_length
                setSize(rs.getLong("Data_length") + rs.getLong("Index_length"));
            }
        } catch (Exception e) {
            jamfLog.error("Table Status",e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        /*
         * The following code must be executed in order
         * First the Composite keys must be identified
         * then we can find which column indexes found are not
         * part of the composite key
          */

        try {
            // This query text is reused by the next section, which reads the same indexes a second
            // time.
            sqlString = "SHOW INDEXES FROM " + this.getName();

            // maps to keep track of key names
            Map<String, String> keyNames = new HashMap<String, String>();
            compositeKeyNames = new HashMap<String, String>();

            ps = DataSource.prepareStatementForExecuteQuery(
                    sqlString);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // get key name and column name
                String keyName = rs.getString("Key_name");
                String columnName = rs.getString("Column_name");
                // An index counts as single-column when it is seen for the first time and its name
                // equals its column or is PRIMARY; any repeated key name goes to
                // compositeKeyNames. Example: index user_id on user_id is single, idx_a_b over a
                // and b is composite, and a two-column PRIMARY lands in both maps on its second
                // row.
                if (!keyNames.containsKey(keyName) && (keyName.equals(columnName) || keyName.equals("PRIMARY"))) {
                    keyNames.put(keyName, keyName);
                } else {
                    compositeKeyNames.put(keyName, keyName);
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error retrieving indexes.",e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        //Now start processing the constraints

        try {
            ps = DataSource.prepareStatementForExecuteQuery(
                    sqlString);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // A per-row try means a row that fails is logged and the remaining rows are still
                // read.
                try {
                    String keyName = rs.getString("Key_name");
                    String columnName = rs.getString("Column_name");
                    
                    // compositeKeyNames is checked first, so a key found in both maps becomes a
                    // CompositeKey; its columns are collected in index row order, and the key is
                    // created on its first row.
                    if (compositeKeyNames.containsKey(keyName)) {
                        CompositeKey compositeKey;

                        if(getCompositeKeysHM().containsKey(keyName)) {
                            compositeKey = getCompositeKeysHM().get(keyName);
                        } else {
                            compositeKey = new CompositeKey();
                            compositeKey.setKeyName(keyName);
                            addCompositeKey(compositeKey);
                        }
                        compositeKey.addColumnName(columnName);

                    } else if (getColumnsHM().containsKey(columnName)) {
                        Column c = getColumnsHM().get(columnName);
                        if (keyName.equalsIgnoreCase("PRIMARY")) {
                            c.setPrimaryKey(true);
                        } else {
                            c.setIndex(true);
                        }
                    }
                } catch (Exception e) {
                    jamfLog.error("Exception: ",e);
                }
            }
        } catch (Exception e) {
            jamfLog.error("Describe",e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public PrimaryKey getPrimaryKey() {
        // Built fresh on each call from the columns' primary-key flags, in column order; it is
        // empty when no column is flagged.
        PrimaryKey primaryKey = new PrimaryKey();
        for (Column column : getColumns())
        {
            if(column.isPrimaryKey())
            {
                primaryKey.addColumnName(column.getName());
            }
        }

        return primaryKey;
    }

    @Override
    public String getCreatePrimaryKeyStatement() {
        // Returns an empty string when no column is a primary key, leaving no clause to add.
        if(! getPrimaryKey().getColumnNames().isEmpty()) {
            return " ADD PRIMARY KEY  (" + getPrimaryKey().getColumnsAsCommaDelimitedString() + ")";
        } else {
            return "";
        }

    }

    @Override
    public String getCreateIndexStatement(Column c) {
        // Names the index after its column, which is the single-column naming
        // lookupExistingTableSchema recognises when it reads indexes back.
        return " ADD INDEX `" + c.getName() + "` (`" + c.getName() + "`)";
    }

    @Override
    public String getAddCompositeKeyCommand(CompositeKey compositeKey) {
        if(! compositeKey.getColumnNames().isEmpty()) {
            return " ADD" + getCompositeKeyCommand(compositeKey);
        } else {
            return "";
        }
    }

    // This method will return the composite key but without the leading " add" keyword
    private String getCompositeKeyCommand(CompositeKey compositeKey) {
        // Shared by getCreateStatement, which needs no ADD, and getAddCompositeKeyCommand, which
        // prefixes it; an empty key yields an empty string.
        if(! compositeKey.getColumnNames().isEmpty()) {
            if (compositeKey.isUnique()) {
                return " UNIQUE INDEX " + compositeKey.getKeyName() + " (" + compositeKey.getColumnsAsCommaDelimitedString() + ")";
            } else {
                return " INDEX " + compositeKey.getKeyName() + " (" + compositeKey.getColumnsAsCommaDelimitedString() + ")";
            }
        } else {
            return "";
        }
    }

    @Override
    public String getDropCompositeKey(CompositeKey compositeKey) {
        return " DROP INDEX `" + compositeKey.getKeyName() + "`";
    }

    @Override
    public String getDropIndexStatement(Column c) {
        return " DROP INDEX `" + c.getName() + "`";
    }

    /**
     * Joins queued fragments in a fixed order: added columns, primary key, column alterations, new
     * indexes, index drops, then composite keys, so MySQL applies them all in one ALTER TABLE. The
     * trailing comma is stripped, so at least one fragment is expected.
     */
    @Override
    public boolean alterTablePerformNonDropAlters() {
        boolean success = true;
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE " + getName() + " ");

        for (String command : addColumnStatementQueue) {
            sb.append(command + ",");
        }

        // A null primary key statement means there is no primary key change to add.
        if (createPrimaryKeyStatement != null) {
            sb.append(createPrimaryKeyStatement + ",");
        }

        for (String command : alterColumnStatementQueue) {
            sb.append(command + ",");
        }

        for (String command : createIndexStatementQueue) {
            sb.append(command + ",");
        }

        for (String command : dropIndexStatementQueue) {
            sb.append(command + ",");
        }
        for (String command : createCompositeKeyStatementQueue) {
            sb.append(command + ",");
        }

        sb.deleteCharAt(sb.length() - 1);

        jamfLog.debug(sb.toString());

        PreparedStatement ps = null;
        try {
            jamfLog.info("Altering table " + getName() + "...");
            String sqlString = sb.toString();
            ps = DataSource.prepareStatementForExecute(
                    sqlString);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ":" + sb.toString(),e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Column drops run in their own ALTER, apart from the other changes; failures are only logged
     * because the method returns nothing.
     */
    @Override
    public void alterTablePerformDrops() {
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE " + getName() + " ");

        for (String command : dropColumnStatementQueue) {
            sb.append(command + ",");
        }

        sb.deleteCharAt(sb.length() - 1);

        jamfLog.debug(sb.toString());

        PreparedStatement ps = null;
        try {
            jamfLog.info("Altering table " + getName() + "...");
            String sqlString = sb.toString();
            ps = DataSource.prepareStatementForExecute(
                    sqlString);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ":" + sb.toString(),e);

        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * CHECK TABLE returns Table, Op, Msg_type and Msg_text columns; column 4 of the first row, the
     * message text, becomes the status.
     */
    @Override
    public void lookupStatus() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlString = "CHECK TABLE " + this.getName();
            ps = DataSource.prepareStatementForExecute(
                        sqlString);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                setStatus(rs.getString(4));
            }
        } catch (Exception e) {
            jamfLog.error("Check table: ",e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Checks server support, not this table: the utf8mb4_unicode_ci collation and the utf8mb4
     * character set must both be listed, and a query error counts as unsupported.
     */
    @Override
    public boolean isUTF84ByteCapable() {
        jamfLog.debug("Verifying UTF8 4 Byte support...");
        boolean collationOK = false;
        boolean charsetOK = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlString = "SHOW COLLATION LIKE '" + ENCODING_COLLATION_4_BYTE + "'";
            ps = DataSource.prepareStatementForExecute(
                    sqlString);
            rs = DataSource.executeQuery(ps);
            // Only 1 row should return if the collation is supported
            if (rs.next()) {
                collationOK = true;
            }
        } catch (Exception e) {
            jamfLog.error("Check table UTF8MB4 collation: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            String sqlString = "SHOW CHARACTER SET LIKE '" + ENCODING_CHARACTER_SET_4_BYTE + "'";
            ps = DataSource.prepareStatementForExecute(
                        sqlString);
            rs = DataSource.executeQuery(ps);
            // Only 1 row should return if the character set is supported
            if (rs.next()) {
                charsetOK = true;
            }
        } catch (Exception e) {
            jamfLog.error("Check table UTF8MB4 charset: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return collationOK && charsetOK;
    }
}
