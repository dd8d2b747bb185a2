/*
 * Removes duplicate rows from device_enrollment_program_devices, keeping one row per serial
 * number. process first collects every serial that appears more than once. For each of these
 * serials it loads the row ids ordered by device_assigned_date_epoch and deletes all but the last,
 * along with the mobile device and computer prestage assignments that point at each deleted id.
 * Each helper logs its own exception and reports failure as false, or as null for the serial
 * query. process stops at the first failure, and deletions already made stay in place.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version = "9.94")
public class CleanDuplicateDepDevices extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(CleanDuplicateDepDevices.class);

    @Override
    public boolean process() {
        boolean success = true;
        try
        {
            // null means the serial query failed; an empty list means there are no duplicates, and
            // the action returns true.
            List<String> dups = getSerialsWithDups();
            if (dups != null)
            {
                for(String s : dups)
                {
                    // success can only go from true to false here, so the loop breaks right after
                    // the first serial whose cleanup fails.
                    success &= cleanDuplicates(s);
                    if (!success) {
                        break;
                    }
                }
            }
            else
            {
                success = false;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }

        return success;
    }

    private List<String> getSerialsWithDups()
    {
        List<String> serials = new ArrayList<>();

        // HAVING COUNT(*) > 1 keeps only serials that have at least two rows.
        String sql = "SELECT serial_number " +
                "FROM device_enrollment_program_devices " +
                "GROUP BY serial_number HAVING COUNT(*) > 1";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while(rs.next())
            {
                serials.add(rs.getString("serial_number"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return serials;
    }

    private boolean cleanDuplicates(String serial)
    {
        boolean success = true;
        // Ascending order by assignment epoch puts the most recently assigned row last, and the
        // delete loop skips that row.
        String sql = "SELECT * FROM device_enrollment_program_devices WHERE serial_number = ? ORDER BY device_assigned_date_epoch";

        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> ids = new ArrayList<>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, serial);
            rs = DataSource.executeQuery(ps);
            while(rs.next())
            {
                ids.add(rs.getInt("device_enrollment_program_device_id"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // If reading the ids failed, nothing is deleted for this serial.
        if (success)
        {
            // keep the most recently assigned record, delete the older ones
            for (int i = 0; i < ids.size() - 1; i++)
            {
                // Example: ids [7, 3, 9] in date order give i = 0 and 1, so 7 and 3 are deleted
                // and 9 is kept; with a single id the loop runs zero times.
                int id = ids.get(i);
                // &= does not short-circuit, so all three deletes run for an id even when an
                // earlier one fails, and the break comes only after all three.
                success &= deleteDuplicate(id);
                success &= deleteMobileDevicePrestageAssignment(id);
                success &= deleteComputerPrestageAssignment(id);
                if (!success) {
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Deletes the row with the given device_enrollment_program_device_id and returns false only if
     * preparing or executing throws, so an id that matches no row still counts as success.
     */
    private boolean deleteDuplicate(int id)
    {
        boolean success = true;
        String sql = "DELETE FROM device_enrollment_program_devices WHERE device_enrollment_program_device_id = ?";

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Removes every mobile device prestage assignment row that refers to the id; zero matching
     * rows is still success.
     */
    private boolean deleteMobileDevicePrestageAssignment(int id)
    {
        boolean success = true;
        String sql = "DELETE FROM mobile_device_prestage_device_assignments WHERE device_enrollment_program_device_id = ?";

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Same pattern as the mobile variant, applied to computer_dep_prestage_device_assignments.
     */
    private boolean deleteComputerPrestageAssignment(int id)
    {
        boolean success = true;
        String sql = "DELETE FROM computer_dep_prestage_device_assignments WHERE device_enrollment_program_device_id = ?";

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, id);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error cleaning up duplicate DEP devices", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }


}
