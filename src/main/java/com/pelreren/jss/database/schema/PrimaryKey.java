package com.pelreren.jss.database.schema;

/**
 * A table's primary key: the unique key over its primary key columns.
 */
public class PrimaryKey extends CompositeKey
{
    public PrimaryKey()
    {
        // MySQL always names a table's primary key index PRIMARY, so this key matches the one read
        // back from the database.
        setKeyName("PRIMARY");
        setUnique(true);
    }
}
