package com.pelreren.jss.database.schema;

/**
 * MySQL DDL for a column.
 */
public class ColumnMySQL extends Column
{
    @Override
    public String getCreateStatement()
    {
        StringBuilder sb = new StringBuilder(" `" + getName() + "` " + getTypeName());
        if (getSize() > 0)
        {
            sb.append("(" + getSize() + ")");
        }
        sb.append(isAllowNull() ? " NULL" : " NOT NULL");
        // Defaults are SQL literals, as SHOW FULL COLUMNS gives them and the schema resource
        // writes them.
        if (getDefaultValue() != null)
        {
            sb.append(" DEFAULT " + getDefaultValue());
        }
        if (isAutoIncrement())
        {
            sb.append(" AUTO_INCREMENT");
        }
        if (getComment() != null && !getComment().isEmpty())
        {
            sb.append(" COMMENT '" + getComment().replace("\\", "\\\\").replace("'", "''") + "'");
        }
        return sb.toString();
    }
}
