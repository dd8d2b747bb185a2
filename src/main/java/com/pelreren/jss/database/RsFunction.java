package com.pelreren.jss.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads what a caller needs from the result set of DataSource.runSelect.
 */
public interface RsFunction<T>
{
    /**
     * rs is null when the select itself failed.
     */
    T apply(ResultSet rs) throws SQLException;
}
