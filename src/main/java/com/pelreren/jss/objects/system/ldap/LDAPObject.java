package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;

/**
 * A user entry found in a directory, with the fields mapped by its server.
 */
public class LDAPObject
{
    private final int ldapServerID;
    private final String username;
    private final String realname;
    private final String email;
    private final String phone;
    private final String position;
    /** The entry's uid attribute, when it was looked up by it. */
    private String uid = "";

    public LDAPObject(int ldapServerID, String username, String realname, String email, String phone, String position)
    {
        this.ldapServerID = ldapServerID;
        this.username = username;
        this.realname = realname;
        this.email = email;
        this.phone = phone;
        this.position = position;
    }

    void setUid(String uid)
    {
        this.uid = uid;
    }

    /**
     * The administrator account of this directory user: with matchAccount the stored account of
     * the same username, if any; otherwise a group-based account holding, with matchGroups, the
     * account groups of the server whose directory group has the user as member (none without).
     */
    public Account toAccount(boolean matchAccount, boolean matchGroups)
    {
        // A stored account takes precedence and keeps its own real name and email.
        Account account = matchAccount ? AccountHelper.getUserByName(username) : null;
        if (account == null)
        {
            // Without matchGroups, the built account has no groups.
            account = AccountHelper.buildAccount(username, matchGroups ? AccountHelper.getLDAPGroupIDs(ldapServerID, username) : new ArrayList<Integer>());
            account.setRealname(realname);
            account.setEmail(email);
        }
        // Set on both paths, so a stored account also gets "" when this entry was not looked up by
        // uid.
        account.setUid(uid);
        return account;
    }

    public LocationInformation toLocationInformation()
    {
        LocationInformation li = new LocationInformation();
        li.setUsername(username);
        li.setRealname(realname);
        li.setEmail(email);
        li.setPhone(phone);
        li.setPosition(position);
        li.setLDAPServerID(ldapServerID);
        return li;
    }

    /** A new, unsaved user holding this entry's fields. */
    public User toUser()
    {
        User u = new User();
        u.setUsername(username);
        u.setRealname(realname);
        u.setEmail(email);
        u.setPhone(phone);
        u.setPosition(position);
        u.setLdapServerId(ldapServerID);
        return u;
    }
}
