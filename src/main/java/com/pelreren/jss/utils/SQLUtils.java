package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for building SQL text.
 */
public class SQLUtils
{
    /**
     * MySQL storage engines.
     */
    public enum Engine
    {
        MYISAM("MyISAM"),
        INNODB("InnoDB");

        private final String engineName;

        Engine(String engineName)
        {
            this.engineName = engineName;
        }

        public String getEngineName()
        {
            return engineName;
        }
    }

    /**
     * A LIKE predicate with one placeholder for the term; a term starting with "-" gives NOT LIKE.
     */
    public static String getSearchPredicate(String column, String term)
    {
        // Only the column text goes into the SQL; the term is bound to the placeholder. column
        // must not come from user input, and term must not be null.
        return column + (term.startsWith("-") ? " NOT LIKE ?" : " LIKE ?");
    }

    /**
     * Appends one group per search term with one placeholder per column, in term then column
     * order. A term matches when any column matches; a term starting with "-" matches when no
     * column matches. A row must match every "-" term and, when there are others, at least one of them.
     */
    public static void appendWhereClause(StringBuilder sql, List<String> columns, List<String> searchTerms)
    {
        sql.append("(");
        boolean firstTerm = true;
        int positiveTerms = 0;
        for (String term : searchTerms)
        {
            boolean negative = term.startsWith("-");
            if (!negative)
            {
                positiveTerms++;
            }
            if (!firstTerm)
            {
                sql.append(" + ");
            }
            sql.append("(CASE WHEN (");
            boolean firstColumn = true;
            for (String column : columns)
            {
                if (!firstColumn)
                {
                    // For a "-" term every column must hold NOT LIKE, so no column contains it.
                    sql.append(negative ? " AND " : " OR ");
                }
                sql.append(getSearchPredicate(column, term));
                firstColumn = false;
            }
            // Each matched positive term adds 1, and each broken "-" term subtracts the number of
            // terms. Positive terms number fewer than that, so one break makes the sum negative.
            // For example, with "a", "b", "-c", a row matching all three scores 1 + 1 - 3 = -1.
            sql.append(negative ? ") THEN 0 ELSE -" + searchTerms.size() + " END)" : ") THEN 1 ELSE 0 END)");
            firstTerm = false;
        }
        // With only "-" terms a row that keeps them all scores 0, hence ">= 0". Both lists need at
        // least one entry.
        sql.append(positiveTerms > 0 ? " > 0)" : " >= 0)");
    }

    /**
     * Escapes backslashes and single quotes so each value can stand inside a quoted SQL string.
     */
    public static Collection<String> encodeSql(Collection<String> values)
    {
        if (values == null)
        {
            return null;
        }
        List<String> encoded = new ArrayList<String>();
        for (String value : values)
        {
            if (value != null)
            {
                // Backslashes go first, so the ones added before quotes are not doubled again;
                // it's becomes it\'s. null entries are dropped, so the result may be shorter.
                encoded.add(value.replace("\\", "\\\\").replace("'", "\\'"));
            }
        }
        return encoded;
    }

    /**
     * Builds "(1,2,3)" from numbers or "('a','b')" from values already passed through encodeSql.
     * An empty collection gives "(NULL)", which matches nothing.
     */
    public static String generateInClause(Collection<?> values)
    {
        StringBuilder in = new StringBuilder("(");
        for (Object value : values)
        {
            if (in.length() > 1)
            {
                in.append(",");
            }
            // Non-numbers are quoted as they stand, so they must already be escaped.
            in.append(value instanceof Number ? value.toString() : "'" + value + "'");
        }
        // More than "(" means at least one value was added.
        return in.length() > 1 ? in.append(")").toString() : "(NULL)";
    }
}
