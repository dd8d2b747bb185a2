package com.pelreren.jss.database;

import com.google.common.base.Function;
import com.pelreren.jss.database.schema.TableMySQL;
import com.pelreren.jss.utils.SQLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;

/**
 * Plain JDBC access to the database named in database/database.properties. Every prepared
 * statement gets a connection of its own from a small pool of idle connections; closeStatement and
 * closeResultSet hand that connection back, so every statement must be closed through them.
 */
public class DataSource
{
    /**
     * Only statements of this class log here; callers pass their own Logger to the run methods.
     */
    private static final Logger jamfLog = Logger.getLogger(DataSource.class);

    private static final String PROPERTIES_RESOURCE = "/database/database.properties";
    private static final String BATCH_TOKEN = "%batch%";
    private static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * At most this many connections are kept idle; a connection handed back while the pool is full
     * is closed.
     */
    private static final int MAX_IDLE_CONNECTIONS = 10;

    /**
     * Used as a stack through offerFirst and pollFirst, so the connection returned last is reused
     * first.
     */
    private static final Deque<Connection> idleConnections = new ConcurrentLinkedDeque<Connection>();
    /**
     * Null until loaded; a failed load leaves it null, so the next call tries again.
     */
    private static volatile DatabaseConfigurationSettings settings;
    /**
     * Null means not yet asked; a failed lookup leaves it null.
     */
    private static volatile Boolean innoDbAvailable;
    /**
     * Volatile so a toggle from one thread is seen by statements prepared on others.
     */
    private static volatile boolean logStatements = false;

    static
    {
        try
        {
            // Registers the driver with DriverManager even when the webapp's class loader is not
            // the one DriverManager searched.
            Class.forName("org.mariadb.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            // Only logged; opening a connection then fails in DriverManager.
            jamfLog.error("MariaDB JDBC driver not found", e);
        }
    }

    /**
     * Runs a batched statement: fills in the parameters other than the %batch% ids.
     */
    public interface BatchExecutor
    {
        /**
         * Parameters are bound from index 1, because the ids are already written into the SQL
         * text.
         */
        void prepare(PreparedStatement ps) throws SQLException;
    }

    /**
     * Turns each row of a batched select into one result; a null result is left out of the list.
     */
    public abstract static class BatchSelector<T> implements BatchExecutor
    {
        /**
         * Does nothing, for selects whose only parameters are the ids.
         */
        @Override
        public void prepare(PreparedStatement ps) throws SQLException
        {
        }

        public abstract T process(ResultSet rs) throws SQLException;
    }

    /**
     * Connection settings read from database/database.properties.
     */
    public static class DatabaseConfigurationSettings
    {
        private final String url;
        private final String user;
        private final String password;

        private DatabaseConfigurationSettings(Properties p)
        {
            url = "jdbc:mariadb://" + p.getProperty("database.host", "localhost") + ":"
                    + p.getProperty("database.port", "3306") + "/" + p.getProperty("database.name");
            user = p.getProperty("database.user");
            password = p.getProperty("database.password");
        }

        public SQLUtils.Engine getDefaultStorageEngine()
        {
            return SQLUtils.Engine.INNODB;
        }
    }

    /**
     * Loads the settings once, on first use. Returns null when the properties resource is missing
     * or unreadable, and each later call then tries again.
     */
    public static DatabaseConfigurationSettings getDatabaseConfigurationSettings()
    {
        if (settings == null)
        {
            // The second null check inside the lock keeps two threads from both loading; the field
            // is volatile, so other threads see the object complete.
            synchronized (DataSource.class)
            {
                if (settings == null)
                {
                    Properties p = new Properties();
                    try (InputStream in = DataSource.class.getResourceAsStream(PROPERTIES_RESOURCE))
                    {
                        if (in == null)
                        {
                            jamfLog.error("Missing resource " + PROPERTIES_RESOURCE);
                            return null;
                        }
                        p.load(in);
                    }
                    catch (IOException e)
                    {
                        jamfLog.error("Unable to read " + PROPERTIES_RESOURCE, e);
                        return null;
                    }
                    settings = new DatabaseConfigurationSettings(p);
                }
            }
        }
        return settings;
    }

    /**
     * Takes an idle connection, closing any that fail a two-second validity check, or opens a new
     * one when none is left.
     */
    private static Connection getConnection() throws SQLException
    {
        Connection c;
        while ((c = idleConnections.pollFirst()) != null)
        {
            if (c.isValid(2))
            {
                return c;
            }
            closeQuietly(c);
        }
        DatabaseConfigurationSettings s = getDatabaseConfigurationSettings();
        if (s == null)
        {
            throw new SQLException("No database settings in " + PROPERTIES_RESOURCE);
        }
        return DriverManager.getConnection(s.url, s.user, s.password);
    }

    /**
     * Pools the connection unless the pool is full, the connection is closed, or its state cannot
     * be read; in those cases it is closed. Null is ignored.
     */
    private static void releaseConnection(Connection c)
    {
        try
        {
            if (c == null || c.isClosed())
            {
                return;
            }
            if (idleConnections.size() < MAX_IDLE_CONNECTIONS)
            {
                // offerFirst makes this connection the next one handed out.
                idleConnections.offerFirst(c);
                return;
            }
        }
        catch (SQLException e)
        {
            jamfLog.debug("Connection state unknown, closing it", e);
        }
        closeQuietly(c);
    }

    private static void closeQuietly(AutoCloseable c)
    {
        try
        {
            c.close();
        }
        catch (Exception e)
        {
            jamfLog.debug("Error closing " + c, e);
        }
    }

    private static PreparedStatement prepare(String sql, boolean autoID) throws SQLException
    {
        if (logStatements)
        {
            jamfLog.info("SQL: " + sql);
        }
        Connection c = getConnection();
        try
        {
            return autoID ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
        }
        catch (SQLException e)
        {
            // No statement holds this connection, so it goes back to the pool here or it would
            // never be released.
            releaseConnection(c);
            throw e;
        }
    }

    /**
     * Either prepare method serves any kind of statement; the two names are kept for the callers.
     */
    public static PreparedStatement prepareStatementForExecuteQuery(String sql) throws SQLException
    {
        return prepare(sql, false);
    }

    public static PreparedStatement prepareStatementForExecute(String sql) throws SQLException
    {
        return prepare(sql, false);
    }

    public static PreparedStatement prepareStatementForAutoID(String sql) throws SQLException
    {
        return prepare(sql, true);
    }

    public static ResultSet executeQuery(PreparedStatement ps) throws SQLException
    {
        return ps.executeQuery();
    }

    /**
     * Runs any statement and returns its update count, or 0 when it produced a result set.
     */
    public static int execute(PreparedStatement ps) throws SQLException
    {
        // True means the first result is a result set. getUpdateCount gives -1 when there is no
        // update count, so that case also reports 0.
        if (ps.execute())
        {
            return 0;
        }
        return Math.max(ps.getUpdateCount(), 0);
    }

    public static void executeBatch(PreparedStatement ps) throws SQLException
    {
        ps.executeBatch();
    }

    /**
     * Runs an insert prepared with prepareStatementForAutoID and returns the generated key, or -1
     * when none was generated.
     */
    public static int executeInsertAndReturnAutoID(PreparedStatement ps) throws SQLException
    {
        // The generated key is read only when the statement was prepared with
        // RETURN_GENERATED_KEYS, that is through prepareStatementForAutoID.
        ps.executeUpdate();
        try (ResultSet keys = ps.getGeneratedKeys())
        {
            return keys.next() ? keys.getInt(1) : -1;
        }
    }

    /**
     * Closes the statement and gives its connection back to the pool. A statement already closed
     * is left alone.
     */
    public static void closeStatement(PreparedStatement ps)
    {
        if (ps == null)
        {
            return;
        }
        Connection c = null;
        try
        {
            // An early return for a closed statement keeps its connection from being handed back,
            // and so pooled, a second time.
            if (ps.isClosed())
            {
                return;
            }
            // Read before close, because getConnection throws on a closed statement.
            c = ps.getConnection();
            ps.close();
        }
        catch (SQLException e)
        {
            jamfLog.debug("Error closing statement", e);
        }
        // Runs even when close failed. c stays null when getConnection threw, and
        // releaseConnection ignores null.
        releaseConnection(c);
    }

    public static void closeResultSet(PreparedStatement ps, ResultSet rs)
    {
        if (rs != null)
        {
            closeQuietly(rs);
        }
        closeStatement(ps);
    }

    /**
     * JDBC parameter indexes start at 1: params[0] binds to parameter 1.
     */
    private static void setParameters(PreparedStatement ps, Object... params) throws SQLException
    {
        for (int i = 0; i < params.length; i++)
        {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * Runs an update, delete or other statement with the given parameters; false when it failed.
     */
    public static boolean runQuery(String sql, Logger log, Object... params)
    {
        // Stays null when preparing fails; closeStatement ignores null.
        PreparedStatement ps = null;
        try
        {
            ps = prepareStatementForExecute(sql);
            setParameters(ps, params);
            execute(ps);
            return true;
        }
        catch (SQLException e)
        {
            log.error("Error running " + sql, e);
            return false;
        }
        finally
        {
            closeStatement(ps);
        }
    }

    /**
     * Runs an insert and hands the generated key to onKey (not called when no key came back).
     */
    public static boolean runInsert(String sql, Logger log, Function<Integer, Void> onKey, Object... params)
    {
        PreparedStatement ps = null;
        try
        {
            ps = prepareStatementForAutoID(sql);
            setParameters(ps, params);
            int id = executeInsertAndReturnAutoID(ps);
            if (id != -1)
            {
                // Called only when a key came back.
                onKey.apply(id);
            }
            return true;
        }
        catch (SQLException e)
        {
            log.error("Error running " + sql, e);
            return false;
        }
        finally
        {
            closeStatement(ps);
        }
    }

    /**
     * Runs a select and returns what the function makes of its result set. When the select fails
     * the function gets null; when the function fails, null is returned.
     */
    public static <T> T runSelect(String sql, Logger log, RsFunction<T> function, Object... params)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            try
            {
                ps = prepareStatementForExecuteQuery(sql);
                setParameters(ps, params);
                rs = executeQuery(ps);
            }
            catch (SQLException e)
            {
                log.error("Error running " + sql, e);
            }
            return function.apply(rs);
        }
        catch (SQLException | RuntimeException e)
        {
            log.error("Error reading the result of " + sql, e);
            return null;
        }
        finally
        {
            // Closes whatever was opened; either ps or rs may still be null.
            closeResultSet(ps, rs);
        }
    }

    public static <T> List<T> batchSelect(String sql, BatchSelector<T> selector)
    {
        List<T> results = new ArrayList<T>();
        selectInto(results, sql, selector);
        return results;
    }

    /**
     * Runs the select once per batch of ids, with %batch% in the SQL replaced by the batch's IN
     * list. The ids are Integers and go into the SQL text, because the selector binds its own
     * parameters from index 1 wherever %batch% stands.
     */
    public static <T> List<T> batchSelect(String sql, Collection<Integer> ids, BatchSelector<T> selector)
    {
        List<T> results = new ArrayList<T>();
        // An empty id collection gives no batches, so no statement runs and the list comes back
        // empty.
        for (List<Integer> batch : batches(ids, DEFAULT_BATCH_SIZE))
        {
            // Each batch has its own SQL text, so every batch is prepared on a connection of its
            // own.
            selectInto(results, sql.replace(BATCH_TOKEN, SQLUtils.generateInClause(batch)), selector);
        }
        return results;
    }

    private static <T> void selectInto(List<T> results, String sql, BatchSelector<T> selector)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = prepareStatementForExecuteQuery(sql);
            selector.prepare(ps);
            rs = executeQuery(ps);
            while (rs.next())
            {
                T result = selector.process(rs);
                if (result != null)
                {
                    results.add(result);
                }
            }
        }
        catch (SQLException e)
        {
            // A failed batch is only logged. Rows from earlier batches stay in results, and later
            // batches still run.
            jamfLog.error("Error running " + sql, e);
        }
        finally
        {
            closeResultSet(ps, rs);
        }
    }

    /**
     * Runs the statement once per batch of at most batchSize ids, as batchSelect does.
     */
    public static void batchExecute(String sql, Collection<Integer> ids, BatchExecutor executor, int batchSize)
    {
        // A batchSize of zero or less falls back to 1000.
        for (List<Integer> batch : batches(ids, batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE))
        {
            PreparedStatement ps = null;
            try
            {
                ps = prepareStatementForExecute(sql.replace(BATCH_TOKEN, SQLUtils.generateInClause(batch)));
                executor.prepare(ps);
                execute(ps);
            }
            catch (SQLException e)
            {
                jamfLog.error("Error running " + sql, e);
            }
            finally
            {
                closeStatement(ps);
            }
        }
    }

    /**
     * Splits the ids in iteration order into lists of at most size ids. For example, 2500 ids and
     * size 1000 give lists of 1000, 1000 and 500.
     */
    private static List<List<Integer>> batches(Collection<Integer> ids, int size)
    {
        List<List<Integer>> batches = new ArrayList<List<Integer>>();
        List<Integer> batch = new ArrayList<Integer>();
        for (Integer id : ids)
        {
            // A full batch is stored only when another id arrives, so no empty batch is ever
            // added.
            if (batch.size() == size)
            {
                batches.add(batch);
                batch = new ArrayList<Integer>();
            }
            batch.add(id);
        }
        if (!batch.isEmpty())
        {
            batches.add(batch);
        }
        return batches;
    }

    public static void toggleStatementLogging(boolean on)
    {
        logStatements = on;
    }

    public static boolean isLogStatements()
    {
        return logStatements;
    }

    public static boolean isUtf84byteCapable()
    {
        return new TableMySQL().isUTF84ByteCapable();
    }

    /**
     * True when the server offers InnoDB; asked once.
     */
    public static boolean isInnoDbAvailable()
    {
        if (innoDbAvailable == null)
        {
            boolean available = false;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                ps = prepareStatementForExecuteQuery("SHOW ENGINES");
                rs = executeQuery(ps);
                while (rs.next())
                {
                    String support = rs.getString("Support");
                    // InnoDB counts only when its Support column says YES or DEFAULT.
                    available |= SQLUtils.Engine.INNODB.getEngineName().equalsIgnoreCase(rs.getString("Engine"))
                            && ("YES".equalsIgnoreCase(support) || "DEFAULT".equalsIgnoreCase(support));
                }
                // Cached only after every row has been read.
                innoDbAvailable = available;
            }
            catch (SQLException e)
            {
                jamfLog.error("Error looking up storage engines", e);
                // A failed lookup is not cached, so the next call asks the server again.
                return false;
            }
            finally
            {
                closeResultSet(ps, rs);
            }
        }
        return innoDbAvailable;
    }

    /**
     * Closes the idle connections at shutdown.
     */
    public static void closeDataSource()
    {
        // Only idle connections are closed; connections held by open statements are left alone.
        Connection c;
        while ((c = idleConnections.pollFirst()) != null)
        {
            closeQuietly(c);
        }
    }
}
