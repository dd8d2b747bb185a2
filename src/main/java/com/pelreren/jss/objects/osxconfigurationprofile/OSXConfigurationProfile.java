/*
 * Holds one profile row, read from a ResultSet into final fields, and works out the profile's
 * target computers from its deployment rows. calculateTargetComputers runs the same scope query
 * twice, once for inclusions and once for exclusions. It subtracts the second ID set from the
 * first. The remaining IDs become ComputerShell objects through ComputerHelper, and IDs that do
 * not resolve are skipped.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A macOS configuration profile (a row of os_x_configuration_profiles), installed at computer or
 * user level; its scope is kept in os_x_configuration_profile_deployment.
 */
public class OSXConfigurationProfile
{
    private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfile.class);

    /**
     * Values of target_type in the deployment table; the scope query binds all three of them.
     */
    public static final String TARGET_ALL_COMPUTERS = "all_computers";
    public static final String TARGET_COMPUTER = "computer";
    public static final String TARGET_COMPUTER_GROUP = "computer_group";

    private final int id;
    private final String name;
    private final String level;
    private final int deploymentMethod;
    private final boolean redeployOnUpdate;
    private final String payloadUUID;

    /**
     * Reads the current row. The caller must already have advanced the cursor, and the row must
     * carry all six columns.
     */
    public OSXConfigurationProfile(ResultSet rs) throws SQLException
    {
        id = rs.getInt("os_x_configuration_profile_id");
        name = rs.getString("display_name");
        level = rs.getString("level");
        deploymentMethod = rs.getInt("deployment_method");
        // Only a stored 1 counts as true.
        redeployOnUpdate = rs.getInt("redeploy_on_update") == 1;
        payloadUUID = rs.getString("payload_uuid");
    }

    /**
     * The computers in the profile's scope: all computers, single computers and the members of
     * computer groups, less the excluded ones.
     */
    public List<ComputerShell> calculateTargetComputers() throws NamingException
    {
        // Exclusions win: a computer included through a group but also listed as excluded is
        // dropped. For example, included {1,2,3} minus excluded {2} gives {1,3}.
        Set<Integer> included = computerIDs(0);
        included.removeAll(computerIDs(1));
        List<ComputerShell> computers = new ArrayList<ComputerShell>();
        // Iterates in the order the query returned the IDs, which the LinkedHashSet keeps.
        for (Integer computerID : included)
        {
            ComputerShell computer = ComputerHelper.getComputerByID(computerID);
            if (computer != null)
            {
                computers.add(computer);
            }
        }
        return computers;
    }

    private Set<Integer> computerIDs(int exclusion)
    {
        // One join covers all three target types. An all_computers row matches every computer, a
        // computer row matches only its own ID, and a computer_group row matches each member of
        // that group. A computer matching several rows comes back more than once, and the set
        // removes the repeats.
        List<Integer> ids = DataSource.runSelect("SELECT c.computer_id FROM os_x_configuration_profile_deployment d JOIN computers_denormalized c ON d.target_type=?"
                + " OR (d.target_type=? AND d.target_id=c.computer_id)"
                + " OR (d.target_type=? AND c.computer_id IN (SELECT g.computer_id FROM computer_group_computers g WHERE g.computer_group_id=d.target_id))"
                + " WHERE d.os_x_configuration_profile_id=? AND d.exclusion=?", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> list = new ArrayList<Integer>();
                while (rs != null && rs.next())
                {
                    list.add(rs.getInt(1));
                }
                return list;
            }
        }, TARGET_ALL_COMPUTERS, TARGET_COMPUTER, TARGET_COMPUTER_GROUP, id, exclusion);
        // exclusion is bound as 0 or 1. A null from runSelect gives an empty set, so a failed
        // exclusion read excludes nothing.
        return ids == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(ids);
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /** "computer" or "user". */
    public String getLevel()
    {
        return level;
    }

    /** 0 installs automatically; other methods (Self Service) only reach computers that have it. */
    public int getDeploymentMethod()
    {
        return deploymentMethod;
    }

    public boolean isRedployOnUpdate()
    {
        return redeployOnUpdate;
    }

    public String getPayloadUUID()
    {
        return payloadUUID;
    }
}
