/*
 * Models one VPP invitation as a deployable, site-aware object whose fields mirror the columns of
 * vpp_invitations. The create, read, update and delete overrides each hand off to a new
 * VPPInvitationHelper, which writes the fields back (the method as its ordinal, the flags as 1 or
 * 0) and rebuilds invitations from rows. The deployment table and key name where the invitation's
 * scope rows are kept. The VPP account is held only by its id and looked up each time it is asked
 * for.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * An invitation for the users in its scope to join a VPP account (a row of vpp_invitations).
 * EMAIL mails each user a link to the invitation page, SELF_SERVICE offers it on the user's
 * devices, AUTO_REGISTER registers managed Apple IDs without asking.
 */
public class VPPInvitation extends DeployableObject
{
    /**
     * The helper stores a method as ordinal() and reads it back with values()[n], so reordering or
     * inserting constants changes which method every stored row means; new constants belong at the
     * end.
     */
    public enum Method
    {
        EMAIL, SELF_SERVICE, AUTO_REGISTER
    }

    /**
     * -1 marks an invitation not yet stored; VPPInvitationHelper.create replaces it with the
     * generated invite_id before writing the other columns.
     */
    private int id = -1;
    private String name = "";
    /**
     * -1 means no account is chosen; sendInvitations then finds no account and sends nothing.
     */
    private int vppAdminAccountID = -1;
    private Method method = Method.EMAIL;
    private boolean loginRequired = true;
    private boolean autoRegisterManagedUsersToVPP = false;

    public VPPInvitation()
    {
        init();
    }

    /**
     * Run from the constructor, so every instance, including each one the helper builds from a
     * row, has its privilege names, display names and the site-aware flag set before any CRUD
     * call.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create VPP Invitations";
        privilegeRead = "Read VPP Invitations";
        privilegeUpdate = "Update VPP Invitations";
        privilegeDelete = "Delete VPP Invitations";
        humanReadableName = "VPP Invitation";
        humanReadableNamePlural = "VPP Invitations";
        siteAware = true;
    }

    /**
     * Together with the key below, this tells the deployable base where the invitation's scope is
     * kept: rows of vpp_invitation_deployment keyed by invite_id.
     */
    @Override
    public String getDeploymentTable()
    {
        return "vpp_invitation_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "invite_id";
    }

    @Override
    public boolean create(Account user)
    {
        return new VPPInvitationHelper().create(this, user);
    }

    /**
     * Returns a new instance read by this object's id; this object's own fields are not refreshed.
     */
    @Override
    public VPPInvitation read(Account user)
    {
        return new VPPInvitationHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new VPPInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new VPPInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 255;
    }

    /**
     * Only the name and the method go into the description; the account, the login setting and the
     * auto-register setting are left out.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Method", method.name(), false);
        return desc.toString();
    }

    @Override
    public String toString()
    {
        return "VPPInvitation[id=" + id + ", vppAdminAccountID=" + vppAdminAccountID + ", method=" + method + "]";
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

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public int getVppAdminAccountID()
    {
        return vppAdminAccountID;
    }

    public void setVppAdminAccountID(int vppAdminAccountID)
    {
        this.vppAdminAccountID = vppAdminAccountID;
    }

    /**
     * @return the VPP account the invitation is for, or null when none is stored under its id
     */
    public VPPAdminAccount getVppAdminAccount()
    {
        // Looked up on every call rather than cached, so it reflects whatever is stored under the
        // id at that moment.
        return SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(vppAdminAccountID);
    }

    public Method getMethod()
    {
        return method;
    }

    public void setMethod(Method method)
    {
        this.method = method;
    }

    /** The invitation page asks the user to sign in before showing the invitation. */
    public boolean isLoginRequired()
    {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired)
    {
        this.loginRequired = loginRequired;
    }

    public boolean isAutoRegisterManagedUsersToVPP()
    {
        return autoRegisterManagedUsersToVPP;
    }

    public void setAutoRegisterManagedUsersToVPP(boolean autoRegisterManagedUsersToVPP)
    {
        this.autoRegisterManagedUsersToVPP = autoRegisterManagedUsersToVPP;
    }
}
