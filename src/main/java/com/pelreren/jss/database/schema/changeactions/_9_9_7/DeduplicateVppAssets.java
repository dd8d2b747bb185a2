/*
 * Removes duplicate rows from vpp_mobile_device_app_license_app one admin account at a time. In
 * each duplicate group it keeps the row with the highest id. process first checks that the table
 * exists, then records whether pricing_param exists. That flag decides, for the whole run, whether
 * duplicates are grouped by adam_id and pricing_param or by adam_id alone, and it applies to both
 * the group query and the row listing. For each admin account id it finds the duplicate keys,
 * lists each key's row ids in id order, and deletes all but the last. Only a failed admin account
 * lookup stops the run early.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

@VersionChange(version = "9.97", order = VersionActionOrder.BEFORE_CHANGE_ACTIONS)
public class DeduplicateVppAssets extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(DeduplicateVppAssets.class);
    /**
     * Set once in process before any query runs. getDuplicateAssets and getAllForId both read it,
     * so grouping and row listing always use the same key columns. Defaults to false.
     */
    private boolean pricingParamColumnExists;

    @Override
    public boolean process()
    {
        boolean success = true;
        // A missing table counts as success, so the step passes on databases that do not have it.
        if (!tableExists("vpp_mobile_device_app_license_app")) {
            jamfLog.debug("Table vpp_mobile_device_app_license_app does not exist, nothing to deduplicate");
            return true;
        }

        setPricingParamColumnExists(columnExists("vpp_mobile_device_app_license_app", "pricing_param"));
        if (!isPricingParamColumnExists()) {
            jamfLog.debug("Column pricing_param does not exist in DB, falling back to adam_id alone");
        }
        try
        {
            Set<Integer> adminAccountIds;

            // Without the account list there is nothing to loop over, so a failure here returns
            // false at once instead of continuing.
            try
            {
                adminAccountIds = getAdminAccountIds();
            }
            catch (Exception e)
            {
                jamfLog.error("Error looking up admin account IDs", e);
                return false;
            }

            for (int adminAccountId : adminAccountIds)
            {
                // Errors are caught per account: a failing account sets success to false, but the
                // loop still moves on to the next account.
                try
                {
                    Set<Tuple<Long, String>> duplicateAssets = getDuplicateAssets(adminAccountId);
                    for (Tuple<Long, String> asset : duplicateAssets)
                    {
                        // The boolean from cleanDuplicates is not read here, so a failed delete
                        // shows only in the log and leaves success unchanged.
                        cleanDuplicates(adminAccountId, asset);
                    }
                }
                catch (Exception e)
                {
                    jamfLog.error("Error looking up duplicate assets", e);
                    success = false;
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error performing DeduplicateVppAssets upgrade step", e);
            success = false;
        }

        return success;
    }

    /**
     * Reads every vpp_admin_account_id into a set, which drops repeated values. An empty table
     * gives an empty set, so process deletes nothing.
     */
    private Set<Integer> getAdminAccountIds() throws SQLException
    {
        Set<Integer> dups = new HashSet<>();
        String sql = "SELECT vpp_admin_account_id FROM vpp_admin_accounts";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                dups.add(rs.getInt("vpp_admin_account_id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return dups;
    }

    /**
     * Chooses the query by the flag set in process. Both branches return (adam_id, pricing_param)
     * tuples, so callers handle either mode the same way.
     */
    private Set<Tuple<Long, String>> getDuplicateAssets(int adminAccountId) throws SQLException
    {
        if (isPricingParamColumnExists()) {
            return getDuplicateAssetsWithPricingParam(adminAccountId);
        } else {
            return getDuplicateAssetsWithoutPricingParam(adminAccountId);
        }
    }

    private Set<Tuple<Long, String>> getDuplicateAssetsWithoutPricingParam(int adminAccountId) throws SQLException
    {
        Set<Tuple<Long, String>> dups = new HashSet<>();
        // Groups within one account only, so the same adam_id under two different accounts is not
        // a duplicate. The tuple's second element is an empty-string placeholder that
        // getAllForIdWithoutPricingParam never reads.
        String sql = "SELECT adam_id FROM vpp_mobile_device_app_license_app " +
                "WHERE vpp_admin_account_id=? GROUP BY adam_id HAVING COUNT(adam_id) > 1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                dups.add(new Tuple<>(rs.getLong("adam_id"), ""));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return dups;
    }

    private Set<Tuple<Long, String>> getDuplicateAssetsWithPricingParam(int adminAccountId) throws SQLException
    {
        Set<Tuple<Long, String>> dups = new HashSet<>();
        // Rows with the same adam_id but different pricing_param values fall into separate groups,
        // so all of them are kept.
        String sql = "SELECT adam_id, pricing_param FROM vpp_mobile_device_app_license_app " +
                "WHERE vpp_admin_account_id=? GROUP BY adam_id, pricing_param HAVING COUNT(adam_id) > 1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                dups.add(new Tuple<>(rs.getLong("adam_id"), rs.getString("pricing_param")));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return dups;
    }

    /**
     * Returns true only if the lookup and every delete succeeded. The &= keeps trying the
     * remaining deletes after one of them fails.
     */
    private boolean cleanDuplicates(int adminAccountId, Tuple<Long, String> asset)
    {
        boolean success = true;
        try
        {
            List<Integer> assets = getAllForId(adminAccountId, asset);
            // Example: rows with ids 5, 9 and 12 share a key, and getAllForId returns [5, 9, 12].
            // The loop runs for i = 0 and 1, deletes 5 and 9, and keeps 12. A list of one or zero
            // entries gives a bound of 0 or -1, so nothing is deleted.
            for (int i = 0; i < assets.size() -1; i++)
            {
                success &= deleteAsset(assets.get(i));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up duplicates for account ID " + adminAccountId + ", adam ID " +
                    asset.x + ", pricing param " + asset.y, e);
            success = false;
        }

        return success;
    }

    private List<Integer> getAllForId(int adminAccountId, Tuple<Long, String> asset) throws SQLException
    {
        if (isPricingParamColumnExists()) {
            return getAllForIdWithPricingParam(adminAccountId, asset);
        } else {
            return getAllForIdWithoutPricingParam(adminAccountId, asset);
        }
    }

    private List<Integer> getAllForIdWithoutPricingParam(int adminAccountId, Tuple<Long, String> asset) throws SQLException
    {
        List<Integer> ids = new ArrayList<>();

        // ORDER BY id puts the highest-id row last, and that is the row cleanDuplicates keeps.
        // Only the id column is read from SELECT *.
        String sql = "SELECT * FROM vpp_mobile_device_app_license_app " +
                "WHERE vpp_admin_account_id=? AND adam_id=? ORDER BY id";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            ps.setLong(2, asset.x);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                ids.add(rs.getInt("id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return ids;
    }

    private List<Integer> getAllForIdWithPricingParam(int adminAccountId, Tuple<Long, String> asset) throws SQLException
    {
        List<Integer> ids = new ArrayList<>();

        String sql = "SELECT * FROM vpp_mobile_device_app_license_app " +
                "WHERE vpp_admin_account_id=? AND adam_id=? AND pricing_param=? ORDER BY id";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            ps.setLong(2, asset.x);
            ps.setString(3, asset.y);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                ids.add(rs.getInt("id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return ids;
    }

    /**
     * Deletes one row by primary key. Any exception is logged and turned into false, so one failed
     * delete does not stop the others.
     */
    private boolean deleteAsset(int id)
    {
        boolean success = true;
        String sql = "DELETE FROM vpp_mobile_device_app_license_app WHERE id=?";
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting asset " + id, e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    private void setPricingParamColumnExists(boolean pricingParamColumnExists)
    {
        this.pricingParamColumnExists = pricingParamColumnExists;
    }

    private boolean isPricingParamColumnExists()
    {
        return pricingParamColumnExists;
    }
}
