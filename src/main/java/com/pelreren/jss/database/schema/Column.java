package com.pelreren.jss.database.schema;

/**
 * A table column as defined by the schema resource or read from the live database.
 */
public abstract class Column
{
    /** Type code of character columns with a length (char, varchar). */
    public static final int TYPE_CHARACTER = 3;
    /** Type code of text columns (tinytext up to longtext). */
    public static final int TYPE_TEXT = 6;
    /** Type code of every other column type. */
    public static final int TYPE_OTHER = 0;

    private String name;
    private String type;
    /**
     * -1 means no size. getCreateStatement writes "(size)" only for a positive size.
     */
    private int size = -1;
    private boolean allowNull;
    private String defaultValue;
    private boolean autoIncrement;
    private boolean primaryKey;
    private boolean index;
    private String comment;
    private String collation;

    /**
     * The column definition as it follows a column name in DDL, beginning with a space and
     * including this column's own name, for example " `name` varchar(255) NOT NULL DEFAULT ''".
     */
    public abstract String getCreateStatement();

    /**
     * TYPE_CHARACTER, TYPE_TEXT or TYPE_OTHER for this column's SQL type.
     */
    public int getType()
    {
        // A null type is treated as "", so it gives TYPE_OTHER.
        String t = type == null ? "" : type.toLowerCase();
        // Case is ignored: "VARCHAR" gives TYPE_CHARACTER, "mediumtext" and "text" give TYPE_TEXT,
        // and "int" gives TYPE_OTHER.
        if (t.equals("char") || t.equals("varchar"))
        {
            return TYPE_CHARACTER;
        }
        return t.endsWith("text") ? TYPE_TEXT : TYPE_OTHER;
    }

    /**
     * The character set of the column's collation ("utf8" for "utf8_unicode_ci"), or null for a
     * column without one.
     */
    public String getCharacterSet()
    {
        // Everything before the first underscore: "utf8mb4_general_ci" gives "utf8mb4", and a
        // collation without an underscore is returned whole.
        return collation == null ? null : collation.split("_")[0];
    }

    public String getTypeName()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public boolean isAllowNull()
    {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull)
    {
        this.allowNull = allowNull;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public boolean isIndex()
    {
        return index;
    }

    public void setIndex(boolean index)
    {
        this.index = index;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getCollation()
    {
        return collation;
    }

    public void setCollation(String collation)
    {
        this.collation = collation;
    }
}
