package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads VPP assignments from vpp_assignment_content, one row per assigned Adam ID.
 */
public class VppAssignmentHelper
{
    private static final Logger jamfLog = Logger.getLogger(VppAssignmentHelper.class);

    /** Every assignment with its content; empty when they could not be read. */
    public static List<VppAssignment> getAllVppAssignments()
    {
        List<VppAssignment> assignments = new ArrayList<VppAssignment>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The ordering keeps each assignment's rows together, which the grouping loop below
            // relies on. Without it, one id could turn into several VppAssignment objects.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT vpp_assignment_id, adam_id FROM vpp_assignment_content ORDER BY vpp_assignment_id");
            rs = DataSource.executeQuery(ps);
            VppAssignment assignment = null;
            while (rs.next())
            {
                int id = rs.getInt("vpp_assignment_id");
                // A new assignment starts whenever the id differs from the previous row's.
                if (assignment == null || assignment.getID() != id)
                {
                    assignment = new VppAssignment(id);
                    assignments.add(assignment);
                }
                assignment.getAllAdamIds().add(rs.getLong("adam_id"));
            }
        }
        catch (SQLException e)
        {
            // The list keeps the assignments read before the error.
            jamfLog.error("Unable to read the VPP assignments", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return assignments;
    }

    /**
     * The user's VPP user that holds a licence of the item (Adam ID), or null when none of the
     * user's VPP users does.
     */
    public static VPPUserAccount isUserAssignedItem(User user, long adamId)
    {
        // Checks the user's VPP users in vpp_user_account_id order and returns the first one that
        // holds a licence.
        for (VPPUserAccount account : VPPUserAccountHelper.getVppUserAccountsForUser(user))
        {
            if (VPPLicenseHelper.getLicenseForUser(account, adamId) != null)
            {
                return account;
            }
        }
        return null;
    }
}
