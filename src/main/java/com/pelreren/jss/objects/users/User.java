/*
 * Models a person that objects are assigned to, with name, contact and directory-server fields.
 * Each create, read, update and delete goes to the shared UserHelper instance, which writes
 * user_object. The constructor runs init, so every instance carries its privilege names and the
 * site-aware flag. Contact fields can be copied in from a LocationInformation, with a report of
 * whether anything changed, and two lookups reach the VPP account and roster tables by this user's
 * ID.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A person devices are assigned to (a row of user_object), as opposed to an administrator
 * Account.
 */
public class User extends CRUDObject
{
    /**
     * -1 until the row is inserted. UserHelper.create writes the generated key here, and
     * getRosterUser and UserHelper.updateUserForObject test for -1 to spot an unsaved user.
     */
    private int id = -1;
    private String username = "";
    private String realname = "";
    private String email = "";
    private String phone = "";
    private String position = "";
    /**
     * Defaults to -1 for a new user. A user read back from a row whose ldap_server_id is NULL gets
     * 0 instead, because ResultSet.getInt returns 0 for NULL.
     */
    private int ldapServerId = -1;

    public User()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Users";
        privilegeRead = "Read Users";
        privilegeUpdate = "Update Users";
        privilegeDelete = "Delete Users";
        humanReadableName = "User";
        humanReadableNamePlural = "Users";
        siteAware = true;
    }

    /**
     * Takes the real name, email, phone and position from the location where they differ, and
     * tells whether anything changed.
     */
    public boolean updateUserFromLocationInfo(LocationInformation li)
    {
        // The change flag is taken before the fields are overwritten, and Objects.equals treats
        // two nulls as equal. For example, realname "Ann" against a location name of "Ann B."
        // gives true even when the other three fields match.
        boolean changed = !Objects.equals(realname, li.getRealname()) || !Objects.equals(email, li.getEmail())
            || !Objects.equals(phone, li.getPhone()) || !Objects.equals(position, li.getPosition());
        // All four fields are copied whether or not they differed, so null values from the
        // location replace the empty-string defaults.
        realname = li.getRealname();
        email = li.getEmail();
        phone = li.getPhone();
        position = li.getPosition();
        return changed;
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
        return username;
    }

    @Override
    public void setName(String name)
    {
        this.username = name;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getRealname()
    {
        return realname;
    }

    public void setRealname(String realname)
    {
        this.realname = realname;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public int getLdapServerId()
    {
        return ldapServerId;
    }

    public void setLdapServerId(int ldapServerId)
    {
        this.ldapServerId = ldapServerId;
    }

    @Override
    public boolean create(Account user)
    {
        return UserHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return UserHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return UserHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return UserHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Type code passed as object_type when an object of this class is used in UserHelper's
        // user_objects queries.
        return 53;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Username", username, false);
        desc.addAttribute("Full Name", realname, false);
        desc.addAttribute("Email", email, false);
        desc.addAttribute("Phone", phone, false);
        desc.addAttribute("Position", position, false);
        return desc.toString();
    }

    /** The VPP licences the user holds through the VPP users it is registered as. */
    public List<VPPAssociatedLicense> getVppLicenses()
    {
        List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();
        // Licences from every VPP user account linked to this user are joined in account order,
        // and duplicates are not removed.
        for (VPPUserAccount account : VPPUserAccountHelper.getVppUserAccountsForUser(this))
        {
            licenses.addAll(VPPLicenseHelper.getLicensesForUser(account));
        }
        return licenses;
    }

    /** The roster person this user was imported as, or null. */
    public RosterUser getRosterUser()
    {
        // An unsaved user (ID -1) skips the query and gets null. Otherwise the roster person with
        // the lowest roster_user_id linked to this ID is returned.
        return id == -1 ? null : RosterUserRepositoryImpl.getInstance().lookupRosterUserByUserObjectId(id);
    }
}
