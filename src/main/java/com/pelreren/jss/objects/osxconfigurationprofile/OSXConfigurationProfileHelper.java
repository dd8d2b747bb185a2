/*
 * Static lookups that turn database rows into profiles, computers and user push tokens. Each query
 * goes through DataSource.runSelect with an inline RsFunction. The list methods treat a null from
 * runSelect as an empty list, while the single-profile lookup passes null on to its caller.
 * Installed state is matched by the profile's payload UUID, while pending installations are
 * matched by profile ID in the MDM command queue.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads macOS configuration profiles and where they are installed: computers report their
 * profiles in computer_installed_profiles, users on computers in computer_user_installed_profiles.
 */
public class OSXConfigurationProfileHelper
{
    private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfileHelper.class);

    /** The profile, or null if there is none with this ID. */
    public static OSXConfigurationProfile getOSXConfigurationProfileByID(int id)
    {
        return DataSource.runSelect("SELECT os_x_configuration_profile_id, display_name, level, deployment_method, redeploy_on_update, payload_uuid FROM os_x_configuration_profiles"
                + " WHERE os_x_configuration_profile_id=?", jamfLog, new RsFunction<OSXConfigurationProfile>()
        {
            @Override
            public OSXConfigurationProfile apply(ResultSet rs) throws SQLException
            {
                // Only the first matching row is used.
                return rs != null && rs.next() ? new OSXConfigurationProfile(rs) : null;
            }
        }, id);
    }

    /**
     * The computers that report the profile installed; with includePending also those with its
     * installation queued.
     */
    public static List<ComputerShell> getComputersWithProfileInstalled(OSXConfigurationProfile profile, boolean includePending)
    {
        // DISTINCT because a computer may report the same payload UUID more than once. The UNION
        // below also removes duplicates between its two halves.
        String sql = "SELECT DISTINCT computer_id FROM computer_installed_profiles WHERE payload_uuid=?";
        if (includePending)
        {
            // Pending means an InstallProfile command for this profile ID that has not been
            // acknowledged. The computer_id>0 test leaves out command rows not tied to a computer.
            sql += " UNION SELECT computer_id FROM mobile_device_management_commands WHERE computer_id>0 AND computer_profile_id=? AND command=? AND apns_result_status<>'Acknowledged'";
        }
        RsFunction<List<Integer>> readIDs = new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> ids = new ArrayList<Integer>();
                while (rs != null && rs.next())
                {
                    ids.add(rs.getInt(1));
                }
                return ids;
            }
        };
        // The bound values must match the placeholders in order: one without the pending clause,
        // three with it.
        List<Integer> ids = includePending
                ? DataSource.runSelect(sql, jamfLog, readIDs, profile.getPayloadUUID(), profile.getID(), MDMCommand.InstallProfile.getCommandName())
                : DataSource.runSelect(sql, jamfLog, readIDs, profile.getPayloadUUID());
        List<ComputerShell> computers = new ArrayList<ComputerShell>();
        // A failed read yields no computers rather than null, and IDs that ComputerHelper cannot
        // resolve are skipped.
        for (Integer id : ids == null ? new ArrayList<Integer>() : ids)
        {
            ComputerShell computer = ComputerHelper.getComputerByID(id);
            if (computer != null)
            {
                computers.add(computer);
            }
        }
        return computers;
    }

    /** The user channels on computers that report the profile installed. */
    public static List<UserPushToken> getUsersWithProfileInstalled(OSXConfigurationProfile profile)
    {
        // Joins the user installed-profile rows to push tokens by token ID, so each result is a
        // channel to a user who has the profile. A token appears once per matching
        // installed-profile row.
        List<UserPushToken> users = DataSource.runSelect("SELECT t.computer_user_pushtoken_id, t.push_token, t.push_magic FROM computer_user_pushtokens t"
                + " JOIN computer_user_installed_profiles p ON p.computer_user_pushtoken_id=t.computer_user_pushtoken_id WHERE p.payload_uuid=?", jamfLog, new RsFunction<List<UserPushToken>>()
        {
            @Override
            public List<UserPushToken> apply(ResultSet rs) throws SQLException
            {
                List<UserPushToken> list = new ArrayList<UserPushToken>();
                while (rs != null && rs.next())
                {
                    list.add(new UserPushToken(rs));
                }
                return list;
            }
        }, profile.getPayloadUUID());
        // A null from runSelect becomes an empty list.
        return users == null ? new ArrayList<UserPushToken>() : users;
    }
}
