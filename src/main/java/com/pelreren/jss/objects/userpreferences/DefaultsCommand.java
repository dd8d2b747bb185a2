/*
 * Reads, replaces and removes per-account preference rows in account_preferences, keyed by account
 * ID and preference key. Writing replaces every stored value for a key with one value, reading
 * returns all values stored for a key, and deleting removes one value under a key across all
 * accounts. Each method logs and swallows its errors, so a failed read looks the same as an absent
 * preference.
 */
package com.pelreren.jss.objects.userpreferences;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Per-account preferences, stored as key and value rows in account_preferences. A list-valued
 * preference is one row per item.
 */
public class DefaultsCommand
{
    private static final Logger jamfLog = Logger.getLogger(DefaultsCommand.class);

    public static void defaultsWrite(Account user, String key, String value)
    {
        PreparedStatement ps = null;
        try
        {
            // Old rows are deleted first so a write leaves exactly one row for the key, even where
            // the key held a list of values before.
            ps = DataSource.prepareStatementForExecute("DELETE FROM account_preferences WHERE account_id=? AND preference_key=?");
            ps.setInt(1, user.getID());
            ps.setString(2, key);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
            // The insert runs only if the delete succeeded; an exception in the delete skips it.
            ps = DataSource.prepareStatementForExecute("INSERT INTO account_preferences (account_id, preference_key, preference_value) VALUES (?,?,?)");
            ps.setInt(1, user.getID());
            ps.setString(2, key);
            ps.setString(3, value);
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error("Unable to write preference " + key, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns every value stored for the account and key, or an empty list when none exist or the
     * read fails; callers that want a single value take the first.
     */
    public static List<String> defaultsReadArrayList(Account user, String key)
    {
        List<String> values = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT preference_value FROM account_preferences WHERE account_id=? AND preference_key=?");
            ps.setInt(1, user.getID());
            ps.setString(2, key);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        } catch (Exception e)
        {
            jamfLog.error("Unable to read preference " + key, e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return values;
    }

    /**
     * Removes the value from the preference of every account.
     */
    public static void defaultsDelete(String key, String value)
    {
        PreparedStatement ps = null;
        try
        {
            // Matches the exact value under the key for all accounts at once; other values of a
            // list-valued preference stay in place.
            ps = DataSource.prepareStatementForExecute("DELETE FROM account_preferences WHERE preference_key=? AND preference_value=?");
            ps.setString(1, key);
            ps.setString(2, value);
            DataSource.execute(ps);
        } catch (Exception e)
        {
            jamfLog.error("Unable to delete preference " + key, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
