package com.pelreren.jss.objects.app;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates, updates and deletes the apps of one app table (its row from the app's columnValues,
 * then what goes with it through saveAttached / deleteAttached).
 */
public abstract class AppHelper<T extends App> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(AppHelper.class);

    private final String table;
    private final String idColumn;
    private final String[] columns;

    protected AppHelper(T prototype, String table, String idColumn, String[] columns)
    {
        super(prototype);
        this.table = table;
        this.idColumn = idColumn;
        this.columns = columns;
    }

    @Override
    protected boolean create(final T app)
    {
        String sql = "INSERT INTO " + table + " (" + StringUtils.join(columns, ",") + ") VALUES (" + StringUtils.repeat("?", ",", columns.length) + ")";
        boolean ok = DataSource.runInsert(sql, jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                app.setID(id);
                return null;
            }
        }, app.columnValues());
        if (ok)
        {
            app.saveAttached();
        }
        return ok;
    }

    @Override
    protected boolean update(T app)
    {
        String sql = "UPDATE " + table + " SET " + StringUtils.join(columns, "=?,") + "=? WHERE " + idColumn + "=?";
        boolean ok = DataSource.runQuery(sql, jamfLog, ArrayUtils.add(app.columnValues(), app.getID()));
        if (ok)
        {
            app.saveAttached();
        }
        return ok;
    }

    @Override
    protected boolean delete(T app)
    {
        app.deleteAttached();
        return DataSource.runQuery("DELETE FROM " + table + " WHERE " + idColumn + "=?", jamfLog, app.getID());
    }
}
