/*
 * Persists VPP invitations and delivers them to users. The CRUD overrides map an invitation to one
 * vpp_invitations row: create inserts just the account id to obtain invite_id and then reuses
 * update to write the rest, while read rebuilds objects through the shared READER. sendInvitations
 * drives delivery: for each user it finds or creates a VPPInvitationUsage, and send registers the
 * user with the VPP account when needed, mails the link for EMAIL invitations, records the
 * resulting last action and saves the usage. One VppServiceHelper serves a whole call and is shut
 * down at its end.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stores VPP invitations in vpp_invitations and sends them to users.
 */
public class VPPInvitationHelper extends CRUDHelper<VPPInvitation>
{
    private static final Logger jamfLog = Logger.getLogger(VPPInvitationHelper.class);

    /**
     * Stateless row mapper shared by every read; a null result set gives an empty list, and only 1
     * in a flag column reads as true. The method column holds an ordinal, so it is decoded by
     * position in Method.values().
     */
    private static final RsFunction<List<VPPInvitation>> READER = new RsFunction<List<VPPInvitation>>()
    {
        @Override
        public List<VPPInvitation> apply(ResultSet rs) throws SQLException
        {
            List<VPPInvitation> invitations = new ArrayList<VPPInvitation>();
            while (rs != null && rs.next())
            {
                VPPInvitation i = new VPPInvitation();
                i.setID(rs.getInt("invite_id"));
                i.setName(rs.getString("name"));
                i.setVppAdminAccountID(rs.getInt("vpp_admin_account_id"));
                i.setMethod(VPPInvitation.Method.values()[rs.getInt("method")]);
                i.setLoginRequired(rs.getInt("login_required") == 1);
                i.setAutoRegisterManagedUsersToVPP(rs.getInt("auto_register_managed_users") == 1);
                invitations.add(i);
            }
            return invitations;
        }
    };

    public VPPInvitationHelper()
    {
        super(new VPPInvitation());
    }

    /**
     * Sends the invitation to each user: registers the user with the invitation's VPP account
     * when it is not registered yet, keeps the user's invitation use (a new one with its own link,
     * or with resend the existing one) and then mails the link or, for the other methods, leaves
     * the invitation to Self Service or to the automatic registration. A user who already has a
     * use of the invitation is skipped unless resend is set.
     */
    public static void sendInvitations(VPPInvitation invitation, List<User> users, boolean resend)
    {
        // Without an account nobody can be registered and nothing can be named in the mail, so the
        // whole batch stops after one log line and no usage is written.
        VPPAdminAccount account = new VPPAdminAccountHelper().getVppAdminAccount(invitation.getVppAdminAccountID());
        if (account == null)
        {
            jamfLog.error("VPP invitation " + invitation.getID() + " has no VPP account");
            return;
        }
        // The same service helper is used for every user in the batch; the finally block shuts it
        // down even when sending to a user throws, which also ends the loop for the remaining
        // users.
        VppServiceHelper service = new VppServiceHelper(account);
        try
        {
            for (User user : users)
            {
                // Each user costs one fresh read of all the invitation's usages.
                VPPInvitationUsage usage = getUsage(invitation, user);
                // Example: with resend false, a user who already has a usage is skipped; with
                // resend true, that same usage, with its existing link token, is sent again and
                // updated, so a link already mailed keeps working.
                if (usage != null && !resend)
                {
                    continue;
                }
                if (usage == null)
                {
                    usage = new VPPInvitationUsage();
                    usage.setInvitationId(invitation.getID());
                    usage.setUserId(user.getID());
                    // A random UUID gives each user's usage its own token; this is the value the
                    // mailed link carries.
                    usage.setInvitationUid(UUID.randomUUID().toString());
                }
                send(invitation, account, service, user, usage);
            }
        }
        finally
        {
            service.shutdown();
        }
    }

    /**
     * Returns the first stored usage whose user id matches, or null when the user has none.
     */
    private static VPPInvitationUsage getUsage(VPPInvitation invitation, User user)
    {
        for (VPPInvitationUsage usage : VPPInvitationUsageHelper.getInvitationsForInvitation(invitation))
        {
            if (usage.getUserId() == user.getID())
            {
                return usage;
            }
        }
        return null;
    }

    private static void send(VPPInvitation invitation, VPPAdminAccount account, VppServiceHelper service, User user, VPPInvitationUsage usage)
    {
        VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), account.getID());
        VPPInvitationLastAction action = VPPInvitationLastAction.None;
        if (vppUser == null)
        {
            VppAccountCreator creator = new VppAccountCreator(service);
            vppUser = creator.registerUser(invitation, user);
            // Outcomes of registering: no VPP user → the creator's own last action; a VPP user and
            // a managed user invited → VPPUserRegistered; otherwise None. For EMAIL invitations,
            // the mail result below can still overwrite this.
            action = vppUser == null ? creator.getVppInvitationLastAction() : creator.isManagedUserInvited() ? VPPInvitationLastAction.VPPUserRegistered : action;
        }
        // Mail goes out only when a VPP user exists, so a failed registration sends no link and
        // keeps the creator's action. For SELF_SERVICE and AUTO_REGISTER, the action from
        // registration is kept.
        if (vppUser != null)
        {
            usage.setVppUserAccountId(vppUser.getID());
            if (invitation.getMethod() == VPPInvitation.Method.EMAIL)
            {
                action = mailInvitation(account, user, usage) ? VPPInvitationLastAction.EmailSent : VPPInvitationLastAction.EmailFailed;
            }
        }
        // The usage is marked valid and timestamped even when registration or mailing failed; only
        // the last action records the failure.
        usage.setValid(true);
        usage.setSentEpoch(DateUtils.now());
        usage.setLastAction(action);
        usage.setLastActionDateEpoch(DateUtils.now());
        // -1 is the unsaved default, so the first send inserts a row and a resend updates that
        // same row.
        if (usage.getID() == -1)
        {
            usage.create(null);
        }
        else
        {
            usage.update(null);
        }
    }

    /** Mails the user the link to the invitation page; false when it cannot be mailed. */
    private static boolean mailInvitation(VPPAdminAccount account, User user, VPPInvitationUsage usage)
    {
        // A missing or empty address, or no configured SMTP server, counts as a failed send and
        // leads to EmailFailed.
        if (user.getEmail() == null || user.getEmail().isEmpty() || !SMTPServerHelper.isSMTPServerConfigured())
        {
            return false;
        }
        // The page path is appended with no separator, so the HTTPS base URL must end in its own
        // separator for the link to resolve.
        String link = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "vppInvitation.html?invitation=" + usage.getInvitationUid();
        SendMail mail = new SendMail();
        mail.addRecipient(user.getEmail());
        mail.setSubject("Invitation to join " + account.getName());
        mail.setHtmlEmail(false);
        mail.setBody("You are invited to join the Volume Purchase Program of " + account.getName() + ".\n\nTo accept, open " + link + "\n");
        mail.send();
        return true;
    }

    @Override
    protected boolean create(final VPPInvitation i)
    {
        // Inserts only the account id so the generated key can be captured; the callback stores it
        // on the invitation before update runs. Because of the &&, update runs only after a
        // successful insert, and it needs that id for its WHERE clause. The result is true only
        // when both succeed.
        return DataSource.runInsert("INSERT INTO vpp_invitations (vpp_admin_account_id) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                i.setID(id);
                return null;
            }
        }, i.getVppAdminAccountID()) && update(i);
    }

    @Override
    protected VPPInvitation read(int id)
    {
        List<VPPInvitation> invitations = DataSource.runSelect("SELECT * FROM vpp_invitations WHERE invite_id=?", jamfLog, READER, id);
        // A null or empty result gives null; otherwise only the first row is used.
        return invitations == null || invitations.isEmpty() ? null : invitations.get(0);
    }

    @Override
    protected boolean update(VPPInvitation i)
    {
        // Flags are written as 1 or 0 and the method as its ordinal, which are exactly the forms
        // READER decodes.
        return DataSource.runQuery("UPDATE vpp_invitations SET name=?, vpp_admin_account_id=?, method=?, login_required=?, auto_register_managed_users=? WHERE invite_id=?", jamfLog,
            i.getName(), i.getVppAdminAccountID(), i.getMethod().ordinal(), i.isLoginRequired() ? 1 : 0, i.isAutoRegisterManagedUsersToVPP() ? 1 : 0, i.getID());
    }

    @Override
    protected boolean delete(VPPInvitation i)
    {
        return DataSource.runQuery("DELETE FROM vpp_invitations WHERE invite_id=?", jamfLog, i.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Yields one metric row labelled 'VPP Invitation' that holds the total count of
        // invitations.
        return buildFrequencyDistributionList("SELECT 'VPP Invitation' AS metricType, COUNT(*) AS cnt FROM vpp_invitations");
    }
}
