/*
 * Keeps the per-item rows of a BYO profile command in byo_profile_subcommands, one row for each
 * configuration or app to install or remove. createSubcommands writes the rows. updateStatus later
 * records what the device reported for the row matched by device id and UUID. The lookups, delete
 * and counts read or remove the rows. Each method opens its own statement and closes it in
 * finally, and logs database errors instead of throwing them, so callers get an empty or short
 * list, null or false.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stores the subcommands of InstallBYOProfile commands in byo_profile_subcommands.
 */
public class BYOProfileSubcommandCommandHelper
{
    private static final Logger jamfLog = Logger.getLogger(BYOProfileSubcommandCommandHelper.class);

    /**
     * Adds one subcommand per configuration or app to install or remove under the command.
     */
    public static void createSubcommands(int commandId, int deviceId, Collection<Integer> idsToAdd, Collection<Integer> idsToRemove,
                                         Collection<Integer> appIdsToAdd, Collection<Integer> appIdsToRemove)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("INSERT INTO byo_profile_subcommands (mobile_device_management_command_id, mobile_device_id, uuid, command, byo_profile_configuration_id, mobile_device_app_id) VALUES (?, ?, ?, ?, ?, ?)");
            // All four kinds share one try and one statement, so a failure in any of them, such as
            // a null collection, skips the kinds after it and is only logged.
            insert(ps, commandId, deviceId, MDMCommand.InstallProfile, idsToAdd, false);
            insert(ps, commandId, deviceId, MDMCommand.RemoveProfile, idsToRemove, false);
            insert(ps, commandId, deviceId, MDMCommand.InstallApplication, appIdsToAdd, true);
            insert(ps, commandId, deviceId, MDMCommand.RemoveApplication, appIdsToRemove, true);
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating subcommands for command " + commandId, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Writes one row per id, each with a new random UUID. The apps flag picks the column: with
     * apps false, id 5 goes to byo_profile_configuration_id and -1 to mobile_device_app_id, and
     * with apps true the two swap. Every parameter is rebound for each row, so nothing carries
     * over from the row before.
     */
    private static void insert(PreparedStatement ps, int commandId, int deviceId, MDMCommand command, Collection<Integer> ids, boolean apps) throws Exception
    {
        for (Integer id : ids)
        {
            ps.setInt(1, commandId);
            ps.setInt(2, deviceId);
            ps.setString(3, UUID.randomUUID().toString());
            ps.setString(4, command.getCommandName());
            ps.setInt(5, apps ? -1 : id);
            ps.setInt(6, apps ? id : -1);
            DataSource.execute(ps);
        }
    }

    public static List<BYOProfileSubcommand> getSubcommandByCommandID(int commandId)
    {
        return select("SELECT * FROM byo_profile_subcommands WHERE mobile_device_management_command_id=?", commandId, null);
    }

    public static BYOProfileSubcommand getSubcommandByUuid(String uuid)
    {
        // The 0 is unused because a non-null uuid is bound instead, and only the first matching
        // row is returned.
        List<BYOProfileSubcommand> found = select("SELECT * FROM byo_profile_subcommands WHERE uuid=?", 0, uuid);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Binds its one parameter by type: a null uuid binds id as an int, otherwise uuid is bound as
     * a string and id is ignored.
     */
    private static List<BYOProfileSubcommand> select(String sql, int id, String uuid)
    {
        List<BYOProfileSubcommand> subcommands = new ArrayList<BYOProfileSubcommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            if (uuid == null)
            {
                ps.setInt(1, id);
            }
            else
            {
                ps.setString(1, uuid);
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                subcommands.add(new BYOProfileSubcommand(rs));
            }
        }
        catch (Exception e)
        {
            // The rows read before a failure are still returned, so an error can look like fewer
            // subcommands or none.
            jamfLog.error("Error looking up subcommands", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return subcommands;
    }

    /**
     * Records the status the device reported for a subcommand, with the error when one came.
     */
    public static void updateStatus(int deviceId, String uuid, MDMStatus status, MDMError error)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE byo_profile_subcommands SET apns_result_status=?, error_code=?, error_description=? WHERE mobile_device_id=? AND uuid=?");
            ps.setString(1, status.getValue());
            // With no error the row gets -1 and an empty description, the same -1 that insert
            // writes in the column an id does not use.
            ps.setInt(2, error == null ? -1 : (int) error.getErrorCode());
            ps.setString(3, error == null ? "" : error.getLocalizedDescription());
            ps.setInt(4, deviceId);
            // The match needs both device and UUID, so a UUID reported for another device changes
            // nothing.
            ps.setString(5, uuid);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating subcommand " + uuid, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Removes a single row by its own key, not by command or UUID.
     */
    public static void deleteSubcommand(BYOProfileSubcommand subcommand)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM byo_profile_subcommands WHERE byo_profile_subcommand_id=?");
            ps.setInt(1, subcommand.getId());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting subcommand " + subcommand.getId(), e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Whether the command still has subcommands the device has not acknowledged.
     */
    public static boolean hasSubcommands(MobileDeviceManagementCommand command)
    {
        // Counts the command's rows in any status, and a null command gives false without a query.
        return command != null && count(command.getId(), null) > 0;
    }

    public static boolean hasFailedSubcommands(MobileDeviceManagementCommand command)
    {
        // Counts only the rows whose apns_result_status equals the Error value.
        return command != null && count(command.getId(), MDMStatus.Error.getValue()) > 0;
    }

    /**
     * Adds the status clause, and binds the second parameter, only when a status is given. A query
     * error counts as 0.
     */
    private static int count(int commandId, String status)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM byo_profile_subcommands WHERE mobile_device_management_command_id=?"
                    + (status == null ? "" : " AND apns_result_status=?"));
            ps.setInt(1, commandId);
            if (status != null)
            {
                ps.setString(2, status);
            }
            rs = DataSource.executeQuery(ps);
            return rs.next() ? rs.getInt(1) : 0;
        }
        catch (Exception e)
        {
            jamfLog.error("Error counting subcommands of command " + commandId, e);
            return 0;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
