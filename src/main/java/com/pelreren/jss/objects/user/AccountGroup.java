package com.pelreren.jss.objects.user;

import com.pelreren.jss.objects.privilege.Privilege;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of administrator accounts sharing one set of privileges, held globally (full access) or
 * for one site. A group tied to an LDAP server stands for the directory group of the same name;
 * the members of any other group are the accounts listed for it. Read by AccountHelper.
 */
public class AccountGroup
{
    private final int id;
    private final String name;
    private final int accessLevel;
    private final String privilegeLevelName;
    private final int siteID;
    private final List<Privilege> privileges = new ArrayList<Privilege>();
    private final List<Integer> memberUserIDs = new ArrayList<Integer>();

    /**
     * Package-private. AccountHelper.readAccountGroup builds each group here, then fills the
     * privilege and member lists.
     */
    AccountGroup(int id, String name, int accessLevel, String privilegeLevelName, int siteID)
    {
        this.id = id;
        this.name = name;
        this.accessLevel = accessLevel;
        this.privilegeLevelName = privilegeLevelName;
        this.siteID = siteID;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Package-private raw level; code outside the package gets the name from getAccessLevelName.
     */
    int getAccessLevel()
    {
        return accessLevel;
    }

    public String getAccessLevelName()
    {
        return Account.getAccessLevelName(accessLevel);
    }

    public String getPrivilegeLevelName()
    {
        return privilegeLevelName;
    }

    /** The site whose privileges a site group grants; -1 for a full-access group. */
    public int getSiteID()
    {
        return siteID;
    }

    /**
     * This returns the live list, not a copy, because readAccountGroup adds to it after
     * construction.
     */
    public List<Privilege> getPrivileges()
    {
        return privileges;
    }

    /** IDs of the accounts listed as members. */
    public List<Integer> getMemberUserIDs()
    {
        return memberUserIDs;
    }
}
