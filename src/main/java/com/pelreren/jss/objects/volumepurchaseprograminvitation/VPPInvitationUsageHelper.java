/*
 * Stores and queries rows of the vpp_invitation_usage table, each linking an invitation to a user,
 * and keeps those rows in step with VPP user account status. The instance create, read, update and
 * delete methods serve CRUDHelper. create inserts an empty row only to obtain the generated ID,
 * then fills every column through update. The static lookups find usages by uid, by user and admin
 * account, by invitation or by VPP user GUID; they log exceptions rather than throw and return
 * whatever they had gathered. updateInvitationsForUser and the status checks combine these lookups
 * with the VPP service to set a usage's last action and to report pending invite URLs.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VPPInvitationUsageHelper extends CRUDHelper<VPPInvitationUsage>
{
    /**
     * Each catch block in this class logs through this logger, and clearFailedInvites hands it to
     * DataSource.runQuery.
     */
    private static Logger jamfLog = Logger.getLogger(VPPInvitationUsageHelper.class);

    public VPPInvitationUsageHelper()
    {
        super(new VPPInvitationUsage());
    }

    /**
     * Returns false only when the insert or the ID retrieval throws. update catches its own
     * exceptions and its boolean result is not checked here.
     */
    protected boolean create(VPPInvitationUsage object)
    {
        PreparedStatement ps = null;
        try
        {
            final String STATEMENT_INSERT = "INSERT INTO vpp_invitation_usage () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID has to be on the object before update runs, because update's WHERE clause
            // matches on getID.
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            update(object);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns null when no row has this id or the query throws. If more than one row were read,
     * the loop would keep the last.
     */
    protected VPPInvitationUsage read(int id)
    {
        VPPInvitationUsage invitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "" +
                    "SELECT * " +
                    "FROM vpp_invitation_usage " +
                    "WHERE id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                invitation = new VPPInvitationUsage(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return invitation;
    }

    /**
     * Overwrites every data column from the object's getters and stores valid as 1 or 0. A null
     * last action throws on getValue, so this logs the exception and returns false.
     */
    protected boolean update(VPPInvitationUsage usage)
    {
        PreparedStatement ps = null;
        try
        {
            final String sql = "" +
                    "UPDATE vpp_invitation_usage " +
                    " SET invitation_id = ?, user_id = ?, invitation_uid = ?, sent_epoch = ?, " +
                    " last_action_enum = ?, last_action_epoch = ?, vpp_user_account_id = ?, " +
                    " valid = ? " +
                    " WHERE id = ? ";

            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, usage.getInvitationId());
            ps.setInt(2, usage.getUserId());
            ps.setString(3, usage.getInvitationUid());
            ps.setLong(4, usage.getSentEpoch());
            ps.setInt(5, usage.getLastAction().getValue());
            ps.setLong(6, usage.getLastActionDateEpoch());
            ps.setInt(7, usage.getVppUserAccountId());
            ps.setInt(8, usage.isValid() ? 1 : 0);
            ps.setInt(9, usage.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Exception:", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    protected boolean delete(VPPInvitationUsage object)
    {
        PreparedStatement ps = null;
        try
        {
            final String STATEMENT_DELETE = "DELETE FROM vpp_invitation_usage WHERE id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);

            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * A null or empty uid returns null without querying. If several rows share the uid, the last
     * one read is returned.
     */
    public static VPPInvitationUsage getInvitationByInvitationString(String invitationString)
    {
        VPPInvitationUsage invitation = null;

        if (invitationString == null || invitationString.isEmpty()) return invitation;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * " +
                    "FROM vpp_invitation_usage " +
                    "WHERE invitation_uid = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, invitationString);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                invitation = new VPPInvitationUsage(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return invitation;
    }

    /**
     * Writes only the action and its timestamp, in epoch milliseconds, and leaves the usage
     * object's own fields unchanged. A null usage, or one whose ID is not positive because it was
     * never inserted, is skipped.
     */
    public static void updateInvitationLastAction(VPPInvitationUsage usage, VPPInvitationLastAction lastAction)
    {
        PreparedStatement ps = null;
        try
        {
            if (usage != null && usage.getID() > 0)
            {
                final String STATEMENT_UPDATE = "UPDATE vpp_invitation_usage SET last_action_enum=?, last_action_epoch=? WHERE id=?";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_UPDATE);
                ps.setInt(1, lastAction.getValue());
                ps.setLong(2, System.currentTimeMillis());
                ps.setInt(3, usage.getID());

                DataSource.execute(ps);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Matches usages of this user under invitations owned by the given admin account that are
     * either valid or have last_action_enum 1. When several match, the first row read is kept and
     * each extra row logs a warning. Row order is whatever the database returns, since there is no
     * ORDER BY.
     */
    public static VPPInvitationUsage getInvitationForUser(User u, VPPAdminAccount account)
    {
        VPPInvitationUsage usage = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * " +
                    "FROM vpp_invitation_usage " +
                    " JOIN vpp_invitations on vpp_invitation_usage.invitation_id = vpp_invitations.invite_id " +
                    " WHERE vpp_invitation_usage.user_id = ? AND vpp_invitations.vpp_admin_account_id = ? " +
                    " AND (vpp_invitation_usage.valid = 1 OR last_action_enum = 1)";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, u.getID());
            ps.setInt(2, account.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                if (usage != null)
                {
                    jamfLog.warn("Too many Invitations found for User " + u + ", using first");
                    continue;
                }
                usage = new VPPInvitationUsage(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return usage;
    }

    /**
     * Returns all usage rows of the invitation. If an exception occurs, the list holds the rows
     * read before it, and an empty list means none.
     */
    public static List<VPPInvitationUsage> getInvitationsForInvitation(VPPInvitation invitation)
    {
        List<VPPInvitationUsage> usages = new ArrayList<VPPInvitationUsage>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * " +
                    "FROM vpp_invitation_usage " +
                    " WHERE invitation_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, invitation.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                usages.add(new VPPInvitationUsage(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return usages;
    }

    /**
     * The second join matches on both the admin account and the user, so only usages of
     * invitations from the VPP account's own admin account qualify. The GUID filter and valid = 1
     * narrow the result further. As in getInvitationForUser, the first row wins and extra rows log
     * a warning.
     */
    public static VPPInvitationUsage getInvitationForVPPUser(VPPUserAccount vua)
    {
        VPPInvitationUsage usage = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT vpp_invitation_usage.* " +
                    "FROM vpp_invitation_usage " +
                    " JOIN vpp_invitations ON vpp_invitation_usage.invitation_id = vpp_invitations.invite_id " +
                    " JOIN vpp_user_accounts" +
                    " ON vpp_invitations.vpp_admin_account_id = vpp_user_accounts.vpp_admin_account_id AND " +
                    "vpp_invitation_usage.user_id = vpp_user_accounts.user_object_id " +
                    " WHERE vpp_user_accounts.account_guid = ? AND vpp_invitation_usage.valid = 1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, vua.getAccountGuid());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                if (usage != null)
                {
                    jamfLog.warn("Too many Invitations found for VPPUser " + vua + ", using first");
                    continue;
                }
                usage = new VPPInvitationUsage(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return usage;
    }

    /**
     * An Associated account updates its usage only when the last action is not already
     * VPPUserAssociated, which leaves the existing timestamp alone. A Retired account always has
     * its usage marked UserRetired and made invalid. Any other status, or having no valid usage,
     * changes nothing.
     */
    public static void updateInvitationsForUser(VPPUserAccount vua)
    {
        VPPInvitationUsage usage = VPPInvitationUsageHelper.getInvitationForVPPUser(vua);

        // Bring the stored invitation in line with the account status
        if (vua.getStatus() == VPPUserAccount.VPPAccountStatus.Associated && usage != null && usage.getLastAction() != VPPInvitationLastAction.VPPUserAssociated)
        {
            updateInvitationLastAction(usage, VPPInvitationLastAction.VPPUserAssociated);
        } else if (vua.getStatus() == VPPUserAccount.VPPAccountStatus.Retired && usage != null) {
            // This writes only the action columns to the row, so the object's fields are set
            // separately below.
            updateInvitationLastAction(usage, VPPInvitationLastAction.UserRetired);

            // Mark the usage as retired and no longer valid
            usage.setLastAction(VPPInvitationLastAction.UserRetired);
            usage.setValid(false);
            usage.update(null);
        }
    }

    /**
     * Looks up the scope first, then sends the invitation again to a one-element list holding only
     * this usage's user.
     */
    public static void resend(VPPInvitationUsage usage)
    {
        usage.getInvitation().lookupScope();
        VPPInvitationHelper.sendInvitations(usage.getInvitation(), CollectionUtils.arrayListWithObjects(usage.getUser()),
                true);
    }

    /**
     * id is matched against the usage row's own id column, not invitation_id. The result is null
     * when no row matches, when the lookup throws, or when VPPUserAccountHelper finds no account.
     */
    public static VPPUserAccount getVPPUserForInviteID(int id)
    {
        VPPUserAccount account = null;

        final String SQL_STRING = "SELECT vpp_user_account_id FROM vpp_invitation_usage WHERE id = ?";
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);

            ResultSet rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                account = VPPUserAccountHelper.getVPPUserAccountByID(rs.getInt("vpp_user_account_id"));
            }

        } catch (Exception t) {
            jamfLog.error("Unable to look up usage for VPP invitation", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        return account;
    }

    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }

    /**
     * Has three kinds of result. It returns an empty string when isUserAssignedItem yields no
     * account. It returns null for an Associated account or any status other than NotSetup or
     * Registered. Otherwise it returns checkAppleUserStatus's result, which is the invite URL, or
     * null if the service now reports the account as associated.
     */
    public static String checkVppStatus(User user, long adamId)
    {
        VPPUserAccount vppUser = VppAssignmentHelper.isUserAssignedItem(user, adamId);
        if (vppUser == null)
        {
            return "";
        }

        switch (vppUser.getStatus())
        {
            case Associated:
            {
                return null;
            }

            case NotSetup:
            case Registered:
            {
                return checkAppleUserStatus(vppUser);
            }

            default:
            {
                return null;
            }
        }
    }

    /**
     * Returns true at the first Registered account that has a valid usage while the service still
     * reports it as not associated. Because && short-circuits, the service is contacted only after
     * a usage has been found.
     */
    public static boolean hasUnacceptedVppInvitations(User user)
    {
        for (VPPUserAccount account : VPPUserAccountHelper.getVppUserAccountsForUser(user))
        {
            if (account.getStatus() == VPPUserAccount.VPPAccountStatus.Registered)
            {
                if (VPPInvitationUsageHelper.getInvitationForVPPUser(account) != null && VPPInvitationUsageHelper.checkAppleUserStatus(account) != null)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a service helper for the account's admin account, fetches fresh details by Apple user
     * ID and shuts the helper down before checking the status. It returns the stored invite URL
     * unless the service says Associated, and null in that case. It does not catch exceptions, so
     * they reach the caller.
     */
    private static String checkAppleUserStatus(VPPUserAccount vppUser)
    {
        VppServiceHelper vsh = new VppServiceHelper(SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(vppUser.getAdminAccountID()));
        VPPUserAccount vppUserUpdate = vsh.getUserDetails(vppUser.getAppleUserID());
        vsh.shutdown();

        if (vppUserUpdate.getStatus() != VPPUserAccount.VPPAccountStatus.Associated)
        {
            return vppUser.getItunesInviteURL();
        }

        return null;
    }

    /**
     * Deletes this user's usage rows whose last action is UserDoesNotMatchOrg or UserNotAvailable,
     * the two failure results that VppAccountCreator records. The result is whatever runQuery
     * reports.
     */
    public static boolean clearFailedInvites(User user)
    {
        final String query = "DELETE FROM vpp_invitation_usage WHERE (last_action_enum = ? OR last_action_enum = ?) AND user_id = ?";
        return DataSource.runQuery(query,
                jamfLog,
                VPPInvitationLastAction.UserDoesNotMatchOrg.getValue(),
                VPPInvitationLastAction.UserNotAvailable.getValue(),
                user.getID()
        );
    }
}
