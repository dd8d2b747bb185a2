package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Creates smart computer groups; they are read through ComputerGroupHelper's lookups.
 */
@Component
public class SmartComputerGroupHelper extends ComputerGroupHelper
{
    private static final Logger jamfLog = Logger.getLogger(SmartComputerGroupHelper.class);
    private static final String PRIVILEGE_CREATE = "Create Smart Computer Groups";

    /**
     * Stores a new group and, for a smart group, its criteria and members. False
     * when the account may not create smart computer groups or the group could not be stored; a
     * null account is not checked.
     */
    public boolean create(SmartComputerGroup group, Account user)
    {
        // A null account skips the check, so a call without an account can create a group.
        if (user != null && !user.isPrivileged(PRIVILEGE_CREATE))
        {
            jamfLog.warn("User " + user.getName() + " may not create smart computer groups");
            return false;
        }
        PreparedStatement ps = null;
        try
        {
            // The group row goes first because its criteria and members need the generated ID.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO computer_groups (computer_group_name, is_smart) VALUES (?,?)");
            ps.setString(1, group.getName());
            ps.setInt(2, group.isSmart() ? 1 : 0);
            group.setID(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to create computer group " + group.getName(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // A -1 ID is taken as no stored row, and no criteria or members are written.
        if (group.getID() == -1)
        {
            return false;
        }
        if (group.isSmart())
        {
            for (ReconField rf : group.getCriteria())
            {
                // Each criterion keeps its own index, which sets the evaluation order in
                // recalculateMembership.
                DataSource.runQuery("INSERT INTO smart_computer_group_criteria (computer_group_id, criteria_index, search_field, search_type, search_value, and_or) VALUES (?,?,?,?,?,?)", jamfLog,
                    group.getID(), rf.getIndex(), rf.getName(), rf.getSearchType(), rf.getCriteria(), rf.getAndOr());
            }
            // Runs after the criteria are stored, since it reads them back. true is returned even
            // if it fails, because it logs instead of throwing.
            group.recalculateMembership();
        }
        return true;
    }
}
