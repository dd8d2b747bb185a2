/*
 * Removes duplicate rows from vpp_licenses that share an apple_license_id, across the whole table
 * rather than per account. process checks that the table exists, records whether update_epoch
 * exists, then collects every apple_license_id that occurs more than once. For each such id,
 * cleanDuplicates lists the group's vpp_license_id values in order and deletes all but the last.
 * When update_epoch exists, the kept row is the one with the largest update_epoch; otherwise it is
 * the one with the largest vpp_license_id. A failure to find duplicates returns false, while
 * delete failures are only logged.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

@VersionChange(version = "9.97", order = VersionActionOrder.BEFORE_CHANGE_ACTIONS)
public class DeduplicateVppLicenses extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(DeduplicateVppLicenses.class);
    /**
     * Starts as true, but process overwrites it from columnExists before getAllForId can read it.
     */
    private boolean updateEpochColumnExists = true;

    @Override
    public boolean process()
    {
        boolean success = true;
        if (!tableExists("vpp_licenses")) {
            jamfLog.debug("Table vpp_licenses does not exist, nothing to deduplicate");
            return true;
        }

        setUpdateEpochColumnExists(columnExists("vpp_licenses", "update_epoch"));
        if (!isUpdateEpochColumnExists()) {
            jamfLog.debug("Column update_epoch does not exist in DB");
        }

        try
        {
            Set<Long> appleIdsWithDuplicates;

            // Returns false immediately, because no group can be cleaned without the set of
            // duplicate ids.
            try
            {
                appleIdsWithDuplicates = getDuplicateAppleIds();
            }
            catch (Exception e)
            {
                jamfLog.error("Error looking up duplicate vpp_licenses", e);
                return false;
            }

            // Each apple_license_id is handled on its own. The result of cleanDuplicates is not
            // read, so process still returns true after failed deletes.
            for (long id : appleIdsWithDuplicates)
            {
                cleanDuplicates(id);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error performing DeduplicateVppLicenses upgrade step", e);
            success = false;
        }

        return success;
    }

    private Set<Long> getDuplicateAppleIds() throws SQLException
    {
        Set<Long> dups = new HashSet<>();
        String sql = "SELECT apple_license_id FROM vpp_licenses " +
                "GROUP BY apple_license_id HAVING COUNT(apple_license_id) > 1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                dups.add(rs.getLong("apple_license_id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return dups;
    }

    private boolean cleanDuplicates(long id)
    {
        boolean success = true;
        try
        {
            List<Integer> licenseIds = getAllForId(id);
            // Example with update_epoch present: rows 3 (epoch 200) and 7 (epoch 100) come back as
            // [7, 3]. Only index 0 is deleted, so row 7 goes and row 3, the latest update, stays.
            for (int i = 0; i < licenseIds.size() -1; i++)
            {
                success &= deleteLicense(licenseIds.get(i));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up duplicates for license ID " + id, e);
            success = false;
        }

        return success;
    }

    private List<Integer> getAllForId(long id) throws SQLException
    {
        if (isUpdateEpochColumnExists()) {
            return getAllForIdWithUpdateEpoch(id);
        } else {
            return getAllForIdWithoutUpdateEpoch(id);
        }
    }

    private List<Integer> getAllForIdWithoutUpdateEpoch(long id) throws SQLException
    {
        List<Integer> licenses = new ArrayList<>();

        // Fallback order: the highest vpp_license_id comes last and survives.
        String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id=? " +
                "ORDER BY vpp_license_id";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                licenses.add(rs.getInt("vpp_license_id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return licenses;
    }

    private List<Integer> getAllForIdWithUpdateEpoch(long id) throws SQLException
    {
        List<Integer> licenses = new ArrayList<>();

        // Ascending update_epoch puts the most recently updated row last. Rows with equal
        // update_epoch have no fixed order between them.
        String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id=? " +
                "ORDER BY update_epoch";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                licenses.add(rs.getInt("vpp_license_id"));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return licenses;
    }

    private boolean deleteLicense(int licenseId)
    {
        // A license id of -1 is refused and reported as a failure without touching the database.
        if (licenseId == -1) {
            return false;
        }

        boolean success = true;
        String sql = "DELETE FROM vpp_licenses WHERE vpp_license_id=?";
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, licenseId);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting license " + licenseId, e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    private void setUpdateEpochColumnExists(boolean updateEpochColumnExists)
    {
        this.updateEpochColumnExists = updateEpochColumnExists;
    }

    private boolean isUpdateEpochColumnExists()
    {
        return updateEpochColumnExists;
    }
}
