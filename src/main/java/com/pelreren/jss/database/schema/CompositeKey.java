/*
 * Holds an index's name, its uniqueness flag and its column names in the order they were added,
 * and renders those names as a backquoted, comma-separated list for DDL.
 */
package com.pelreren.jss.database.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A named index over one or more columns.
 */
public class CompositeKey
{
    private String keyName;
    private boolean unique;
    private final List<String> columnNames = new ArrayList<String>();

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public List<String> getColumnNames()
    {
        // Returns the live list itself, so a caller's changes alter this key's columns.
        return columnNames;
    }

    public void addColumnName(String columnName)
    {
        columnNames.add(columnName);
    }

    /**
     * The column names in key order, each in backquotes: "`a`,`b`".
     */
    public String getColumnsAsCommaDelimitedString()
    {
        StringBuilder sb = new StringBuilder();
        for (String column : columnNames)
        {
            // The separator depends on the builder being empty, so only the first name goes
            // without a comma; a key without columns yields an empty string.
            sb.append(sb.length() == 0 ? "" : ",").append("`").append(column).append("`");
        }
        return sb.toString();
    }
}
