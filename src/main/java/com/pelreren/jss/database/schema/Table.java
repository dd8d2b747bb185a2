package com.pelreren.jss.database.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database table: its columns and composite keys, either as the schema resource defines them or
 * as read from the live database, plus the DDL to create or change it.
 */
public abstract class Table
{
    private String name;
    private String storageEngine;
    private String collation;
    private long size;
    private String status;
    /**
     * Keyed by column name in order of addition, which keeps the definition order. A column added
     * under a name already present replaces the earlier one.
     */
    private final Map<String, Column> columnsHM = new LinkedHashMap<String, Column>();
    /**
     * Keyed by key name; a key added under a name already present replaces the earlier one.
     */
    private final Map<String, CompositeKey> compositeKeysHM = new LinkedHashMap<String, CompositeKey>();

    /** Clauses for one ALTER TABLE, filled before alterTablePerformNonDropAlters runs. */
    protected final List<String> addColumnStatementQueue = new ArrayList<String>();
    /**
     * Each queue holds clause text in the order it is added.
     */
    protected final List<String> alterColumnStatementQueue = new ArrayList<String>();
    protected final List<String> createIndexStatementQueue = new ArrayList<String>();
    protected final List<String> dropIndexStatementQueue = new ArrayList<String>();
    protected final List<String> createCompositeKeyStatementQueue = new ArrayList<String>();
    protected final List<String> dropColumnStatementQueue = new ArrayList<String>();
    protected String createPrimaryKeyStatement;

    public abstract String getCreateStatement();

    public abstract boolean updateTableEncoding();

    public abstract boolean updateColumnEncodings();

    /**
     * Reads this table's columns, keys, collation and size from the database.
     */
    public abstract void lookupExistingTableSchema();

    public abstract String getCreatePrimaryKeyStatement();

    public abstract String getCreateIndexStatement(Column c);

    public abstract String getAddCompositeKeyCommand(CompositeKey compositeKey);

    public abstract String getDropCompositeKey(CompositeKey compositeKey);

    public abstract String getDropIndexStatement(Column c);

    public abstract boolean alterTablePerformNonDropAlters();

    public abstract void alterTablePerformDrops();

    public abstract void lookupStatus();

    public abstract boolean isUTF84ByteCapable();

    /**
     * Queues an ADD COLUMN clause for each column of the definition that this table lacks, with
     * an index or composite key where the definition has one, and runs them as one ALTER TABLE.
     * True when nothing was missing or the ALTER succeeded.
     */
    public boolean addMissingColumns(Table definition)
    {
        // Columns are matched by exact name, so a column differing only in case counts as missing.
        // Columns already present are never altered here.
        for (Column c : definition.getColumns())
        {
            if (!columnsHM.containsKey(c.getName()))
            {
                addColumnStatementQueue.add(" ADD COLUMN" + c.getCreateStatement());
                // An index is queued only together with its new column, never for a column that
                // already exists.
                if (c.isIndex())
                {
                    createIndexStatementQueue.add(getCreateIndexStatement(c));
                }
            }
        }
        for (CompositeKey key : definition.getCompositeKeys())
        {
            if (!compositeKeysHM.containsKey(key.getKeyName()))
            {
                createCompositeKeyStatementQueue.add(getAddCompositeKeyCommand(key));
            }
        }
        // Index clauses are queued only next to an ADD COLUMN clause, so these two checks cover
        // every queue this method fills. When nothing is missing, no ALTER runs at all.
        if (addColumnStatementQueue.isEmpty() && createCompositeKeyStatementQueue.isEmpty())
        {
            return true;
        }
        return alterTablePerformNonDropAlters();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStorageEngine()
    {
        return storageEngine;
    }

    public void setStorageEngine(String storageEngine)
    {
        this.storageEngine = storageEngine;
    }

    public String getCollation()
    {
        return collation;
    }

    public void setCollation(String collation)
    {
        this.collation = collation;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public Collection<Column> getColumns()
    {
        // The map's live values view, in order of addition.
        return columnsHM.values();
    }

    public Map<String, Column> getColumnsHM()
    {
        return columnsHM;
    }

    public void addColumn(Column c)
    {
        columnsHM.put(c.getName(), c);
    }

    public Collection<CompositeKey> getCompositeKeys()
    {
        return compositeKeysHM.values();
    }

    public Map<String, CompositeKey> getCompositeKeysHM()
    {
        return compositeKeysHM;
    }

    public void addCompositeKey(CompositeKey compositeKey)
    {
        compositeKeysHM.put(compositeKey.getKeyName(), compositeKey);
    }
}
