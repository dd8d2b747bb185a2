/*
 * Runs selects on mobile_device_provisioning_profiles through DataSource.runSelect, each with an
 * anonymous RsFunction that turns the result set into the value returned. One method builds an
 * ID-to-display-name map of every row, and the other builds a single ProvisioningProfile for a
 * given ID.
 */
package com.pelreren.jss.objects.provisioningprofiles;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the provisioning profiles of mobile_device_provisioning_profiles.
 */
public class ProvisioningProfileHelper
{
    private static final Logger jamfLog = Logger.getLogger(ProvisioningProfileHelper.class);

    /** Profile names by ID, for naming install commands. */
    public static Map<Integer, String> getProfilesNameAndID()
    {
        Map<Integer, String> names = DataSource.runSelect("SELECT provisioning_profile_id, display_name FROM mobile_device_provisioning_profiles", jamfLog, new RsFunction<Map<Integer, String>>()
        {
            @Override
            public Map<Integer, String> apply(ResultSet rs) throws SQLException
            {
                Map<Integer, String> result = new LinkedHashMap<Integer, String>();
                // A null result set falls straight through and gives an empty map; LinkedHashMap
                // keeps the rows in the order the query returned them.
                while (rs != null && rs.next())
                {
                    // A repeated ID replaces the earlier name.
                    result.put(rs.getInt("provisioning_profile_id"), rs.getString("display_name"));
                }
                return result;
            }
        });
        // A null from runSelect becomes an empty map, so callers need no null check.
        return names == null ? new LinkedHashMap<Integer, String>() : names;
    }

    /** The profile with the ID, or null. */
    public static ProvisioningProfile getProvisioningProfileByID(int id)
    {
        return DataSource.runSelect("SELECT provisioning_profile_id, display_name, uuid FROM mobile_device_provisioning_profiles WHERE provisioning_profile_id=?", jamfLog,
            new RsFunction<ProvisioningProfile>()
            {
                @Override
                public ProvisioningProfile apply(ResultSet rs) throws SQLException
                {
                    // Only the first row is read; no row gives null.
                    return rs != null && rs.next() ? new ProvisioningProfile(rs.getInt("provisioning_profile_id"), rs.getString("display_name"), rs.getString("uuid")) : null;
                }
            }, id);
    }
}
