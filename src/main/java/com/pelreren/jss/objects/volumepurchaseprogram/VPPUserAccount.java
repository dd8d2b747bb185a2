/*
 * Holds one VPP user row in memory and routes create, read, update and delete through a new
 * VPPUserAccountHelper, passing the acting Account along. The helper's reader fills the object
 * through its setters. updateWithNewDetailsFromApple merges a User reported by the VPP service and
 * copies only the values present in it. Email also serves as the name, so getName and setName use
 * the same field, and the status enum is stored by its name and parsed back ignoring case.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A user registered with a VPP account (a row of vpp_user_accounts): the local user it stands
 * for, its IDs at Apple and whether it has joined with an Apple ID yet.
 */
public class VPPUserAccount extends CRUDObject
{
    /** Registered: invited, not joined yet; Associated: joined with an Apple ID. */
    public enum VPPAccountStatus
    {
        /**
         * The helper writes name() to the status column and fromString reads it back, so renaming
         * a constant makes stored rows with the old name read as NotSetup.
         */
        NotSetup, Registered, Associated, Retired;

        /** The status named by the VPP service; NotSetup for none or an unknown name. */
        public static VPPAccountStatus fromString(String status)
        {
            // Checks each constant in declaration order with equalsIgnoreCase, so 'registered'
            // gives Registered. Null matches none of them and falls through to NotSetup.
            for (VPPAccountStatus s : values())
            {
                if (s.name().equalsIgnoreCase(status))
                {
                    return s;
                }
            }
            return NotSetup;
        }
    }

    /**
     * Stays -1 until the helper's create sets the generated key.
     */
    private int id = -1;
    private int userObjectId = -1;
    private long appleUserID = -1;
    /**
     * create inserts the row with this value before update writes the other columns.
     */
    private int adminAccountID = -1;
    private String accountGuid = "";
    private String email = "";
    private String itunesAccountHash = "";
    private String itunesInviteURL = "";
    private VPPAccountStatus status = VPPAccountStatus.NotSetup;

    public VPPUserAccount()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create VPP Admin Accounts";
        privilegeRead = "Read VPP Admin Accounts";
        privilegeUpdate = "Update VPP Admin Accounts";
        privilegeDelete = "Delete VPP Admin Accounts";
        humanReadableName = "VPP User";
        humanReadableNamePlural = "VPP Users";
    }

    /** Takes what the VPP service reports now; a value it leaves out keeps the stored one. */
    public void updateWithNewDetailsFromApple(User u)
    {
        // Each field is replaced only by a non-null value, so a partial report keeps what was
        // stored, while any non-null value, even a blank one, overwrites.
        if (u.getClientUserIdStr() != null)
        {
            accountGuid = u.getClientUserIdStr();
        }
        if (u.getEmail() != null)
        {
            email = u.getEmail();
        }
        if (u.getItsIdHash() != null)
        {
            itunesAccountHash = u.getItsIdHash();
        }
        if (u.getInviteUrl() != null)
        {
            itunesInviteURL = u.getInviteUrl();
        }
        // Status text that is present but unknown becomes NotSetup through fromString and replaces
        // the stored status.
        if (u.getStatus() != null)
        {
            status = VPPAccountStatus.fromString(u.getStatus());
        }
    }

    @Override
    public boolean create(Account user)
    {
        return new VPPUserAccountHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Reads by the current id, so an unsaved user asks for -1.
        return new VPPUserAccountHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new VPPUserAccountHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new VPPUserAccountHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 253;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Email", email, false);
        desc.addAttribute("Status", status.name(), false);
        return desc.toString();
    }

    @Override
    public String toString()
    {
        // Shows the ids, GUID and status only; the email, hash and invite URL are left out.
        return "VPPUserAccount[id=" + id + ", appleUserID=" + appleUserID + ", accountGuid=" + accountGuid + ", status=" + status + "]";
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
        // The email is the name, so setName changes the value that update writes to the email
        // column.
        return email;
    }

    @Override
    public void setName(String name)
    {
        this.email = name;
    }

    public int getUserObjectId()
    {
        return userObjectId;
    }

    public void setUserObjectId(int userObjectId)
    {
        this.userObjectId = userObjectId;
    }

    public long getAppleUserID()
    {
        return appleUserID;
    }

    public void setAppleUserID(long appleUserID)
    {
        this.appleUserID = appleUserID;
    }

    public int getAdminAccountID()
    {
        return adminAccountID;
    }

    public void setAdminAccountID(int adminAccountID)
    {
        this.adminAccountID = adminAccountID;
    }

    public String getAccountGuid()
    {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid)
    {
        this.accountGuid = accountGuid;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getItunesAccountHash()
    {
        return itunesAccountHash;
    }

    public void setItunesAccountHash(String itunesAccountHash)
    {
        this.itunesAccountHash = itunesAccountHash;
    }

    public String getItunesInviteURL()
    {
        return itunesInviteURL;
    }

    public void setItunesInviteURL(String itunesInviteURL)
    {
        this.itunesInviteURL = itunesInviteURL;
    }

    public VPPAccountStatus getStatus()
    {
        return status;
    }

    public void setStatus(VPPAccountStatus status)
    {
        this.status = status;
    }
}
