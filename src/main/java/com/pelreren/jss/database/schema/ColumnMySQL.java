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
        // The schema resource writes defaults as SQL literals; SHOW FULL COLUMNS gives character
        // defaults bare ("" or Custom), so those are quoted here.
        String dv = getDefaultValue();
        if (dv != null)
        {
            // For example, a varchar default O'Brien becomes DEFAULT 'O''Brien'. A default that
            // already starts with a quote, such as '', and any default on another type are written
            // as they stand.
            boolean bare = getType() != TYPE_OTHER && !dv.startsWith("'");
            sb.append(" DEFAULT " + (bare ? "'" + dv.replace("'", "''") + "'" : dv));
        }
        if (isAutoIncrement())
        {
            sb.append(" AUTO_INCREMENT");
        }
        if (getComment() != null && !getComment().isEmpty())
        {
            // Backslashes are doubled as well as quotes, because MySQL reads a backslash in a
            // string literal as an escape.
            sb.append(" COMMENT '" + getComment().replace("\\", "\\\\").replace("'", "''") + "'");
        }
        return sb.toString();
    }
}
