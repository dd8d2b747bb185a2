package com.pelreren.jss.objects.app;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads, creates, updates and deletes the apps of one app table (its row from the app's
 * columnValues, then what goes with it through saveAttached / deleteAttached), and makes new apps
 * from what the App Store found.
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

    /** A new app of this table, not stored yet. */
    protected abstract T newApp();

    /**
     * Builds one app per row, with its ID from idColumn and the other fields from readRow;
     * attached data is not read here.
     */
    private final RsFunction<List<T>> reader = new RsFunction<List<T>>()
    {
        @Override
        public List<T> apply(ResultSet rs) throws SQLException
        {
            List<T> apps = new ArrayList<T>();
            while (rs != null && rs.next())
            {
                T app = newApp();
                app.setID(rs.getInt(idColumn));
                app.readRow(rs);
                apps.add(app);
            }
            return apps;
        }
    };

    /** The table's apps that the rest of the query (" WHERE ...", " ORDER BY ...") chooses; never null. */
    protected List<T> select(String where, Object... params)
    {
        // The where text is appended as it is, so it must begin with a space; values belong in
        // params, bound to its ? marks.
        List<T> apps = DataSource.runSelect("SELECT * FROM " + table + where, jamfLog, reader, params);
        // A null result becomes an empty list, so callers never check for null.
        return apps == null ? new ArrayList<T>() : apps;
    }

    /** A new app filled from what the App Store (or the VPP content lookup) found. */
    public T buildFromAppStoreSearchResult(AppStoreSearchResult result)
    {
        T app = newApp();
        app.fillFromStoreResult(result);
        return app;
    }

    /** A new app for the App Store app with the ID in the country's store; null when there is none. */
    public T findFromAppStore(String country, String adamId)
    {
        AppStoreSearchResult result = ITunesStoreUtils.lookup(country, adamId);
        return result == null ? null : buildFromAppStoreSearchResult(result);
    }

    @Override
    protected T read(int id)
    {
        List<T> apps = select(" WHERE " + idColumn + "=?", id);
        if (apps.isEmpty())
        {
            return null;
        }
        // Only the first match gets its attached data; the ID column is expected to match at most
        // one row.
        apps.get(0).readAttached();
        return apps.get(0);
    }

    @Override
    protected boolean create(final T app)
    {
        // With columns {a, b} this builds "INSERT INTO t (a,b) VALUES (?,?)"; columnValues must
        // give one value per column, in the same order.
        String sql = "INSERT INTO " + table + " (" + StringUtils.join(columns, ",") + ") VALUES (" + StringUtils.repeat("?", ",", columns.length) + ")";
        boolean ok = DataSource.runInsert(sql, jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // The generated ID is set before saveAttached runs, so attached rows can refer to
                // the new app.
                app.setID(id);
                return null;
            }
        }, app.columnValues());
        // Attached data is saved only when the row write succeeded.
        if (ok)
        {
            app.saveAttached();
        }
        return ok;
    }

    @Override
    protected boolean update(T app)
    {
        // With columns {a, b} this builds "UPDATE t SET a=?,b=? WHERE id=?"; the app's ID is added
        // last to fill the WHERE marker.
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
        // Attached data is removed first, and stays removed even when the row delete then fails.
        app.deleteAttached();
        return DataSource.runQuery("DELETE FROM " + table + " WHERE " + idColumn + "=?", jamfLog, app.getID());
    }
}
