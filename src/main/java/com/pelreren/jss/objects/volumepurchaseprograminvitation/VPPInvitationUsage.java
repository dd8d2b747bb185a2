/*
 * Models one user's use of a VPP invitation, mirroring a vpp_invitation_usage row. Instances are
 * either built empty by VPPInvitationHelper.sendInvitations and then filled, or built from a
 * result-set row. Each CRUD override saves through a new VPPInvitationUsageHelper. A usage links
 * an invitation id, a user id, the VPP user account it produced and the last action with its time;
 * the invitation and the user are fetched by id on demand rather than held.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One user's use of a VPP invitation (a row of vpp_invitation_usage): the unique string of the
 * user's invitation link, when it was sent and how far the user has got.
 */
public class VPPInvitationUsage extends CRUDObject
{
    /**
     * -1 until stored; sendInvitations creates the row while the id is still -1 and updates it
     * afterwards.
     */
    private int id = -1;
    private int invitationId = -1;
    private int userId = -1;
    /**
     * Token carried by the user's invitation link; getName and setName read and write this same
     * field.
     */
    private String invitationUid = "";
    private long sentEpoch = 0;
    /**
     * Stored as the action's numeric value, not its ordinal; see the row constructor for how a
     * stored value is read back.
     */
    private VPPInvitationLastAction lastAction = VPPInvitationLastAction.None;
    private long lastActionDateEpoch = 0;
    /**
     * Stays -1 until a VPP user exists; send sets it only when it found or registered one.
     */
    private int vppUserAccountId = -1;
    private boolean valid = true;

    public VPPInvitationUsage()
    {
        init();
    }

    /**
     * this() runs first so init sets the privilege names before the column values replace the
     * defaults. An unknown last_action_enum becomes None through fromValue, and any valid value
     * other than 1 reads as false.
     */
    public VPPInvitationUsage(ResultSet rs) throws SQLException
    {
        this();
        id = rs.getInt("id");
        invitationId = rs.getInt("invitation_id");
        userId = rs.getInt("user_id");
        invitationUid = rs.getString("invitation_uid");
        sentEpoch = rs.getLong("sent_epoch");
        lastAction = VPPInvitationLastAction.fromValue(rs.getInt("last_action_enum"));
        lastActionDateEpoch = rs.getLong("last_action_epoch");
        vppUserAccountId = rs.getInt("vpp_user_account_id");
        valid = rs.getInt("valid") == 1;
    }

    /**
     * Uses the same privilege names as VPPInvitation, so rights over invitations also govern their
     * usages.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create VPP Invitations";
        privilegeRead = "Read VPP Invitations";
        privilegeUpdate = "Update VPP Invitations";
        privilegeDelete = "Delete VPP Invitations";
        humanReadableName = "VPP Invitation Usage";
        humanReadableNamePlural = "VPP Invitation Usages";
    }

    /** The invitation this is a use of, read anew on each call; null when it is gone. */
    public VPPInvitation getInvitation()
    {
        return new VPPInvitationHelper().read(invitationId);
    }

    /** The user the invitation was sent to, or null. */
    public User getUser()
    {
        // Looked up by id on each call; nothing is cached in this object.
        return UserHelper.getUserById(userId);
    }

    @Override
    public boolean create(Account user)
    {
        return new VPPInvitationUsageHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new VPPInvitationUsageHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new VPPInvitationUsageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new VPPInvitationUsageHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 256;
    }

    /**
     * Shows the invitation id and the last action name only; the user and the link token are left
     * out.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Invitation", Integer.toString(invitationId), false);
        desc.addAttribute("Last Action", lastAction.name(), false);
        return desc.toString();
    }

    @Override
    public String toString()
    {
        return "VPPInvitationUsage[id=" + id + ", invitationId=" + invitationId + ", userId=" + userId + ", lastAction=" + lastAction + "]";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * The name is the link token, so any caller that uses names sees the token rather than a
     * readable label.
     */
    @Override
    public String getName()
    {
        return invitationUid;
    }

    @Override
    public void setName(String name)
    {
        this.invitationUid = name;
    }

    public int getInvitationId()
    {
        return invitationId;
    }

    public void setInvitationId(int invitationId)
    {
        this.invitationId = invitationId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public String getInvitationUid()
    {
        return invitationUid;
    }

    public void setInvitationUid(String invitationUid)
    {
        this.invitationUid = invitationUid;
    }

    public long getSentEpoch()
    {
        return sentEpoch;
    }

    public void setSentEpoch(long sentEpoch)
    {
        this.sentEpoch = sentEpoch;
    }

    public VPPInvitationLastAction getLastAction()
    {
        return lastAction;
    }

    /**
     * send sets this together with setLastActionDateEpoch, so the two change as one pair.
     */
    public void setLastAction(VPPInvitationLastAction lastAction)
    {
        this.lastAction = lastAction;
    }

    public long getLastActionDateEpoch()
    {
        return lastActionDateEpoch;
    }

    public void setLastActionDateEpoch(long lastActionDateEpoch)
    {
        this.lastActionDateEpoch = lastActionDateEpoch;
    }

    public int getVppUserAccountId()
    {
        return vppUserAccountId;
    }

    public void setVppUserAccountId(int vppUserAccountId)
    {
        this.vppUserAccountId = vppUserAccountId;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }
}
