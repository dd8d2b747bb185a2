/*
 * Carries one account group's id, name, access and privilege level names, privileges, site and
 * member user IDs. Every value is filled through a setter, and the class exposes no getters.
 */
package com.pelreren.jss.core.objects;

import java.util.List;

/**
 * An account group as the services hand it out.
 */
public class AccountGroup
{
    /**
     * Defaults to -1 until setID assigns the stored id.
     */
    private int id = -1;
    private String name;
    private String accessLevelName;
    private String privilegeLevelName;
    private List<String> privileges;
    private int siteID;
    /**
     * User IDs of the group's members. It is null until set, and siteID is 0 until set.
     */
    private List<Integer> memberUserIDs;

    public void setID(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAccessLevelName(String accessLevelName)
    {
        this.accessLevelName = accessLevelName;
    }

    public void setPrivilegeLevelName(String privilegeLevelName)
    {
        this.privilegeLevelName = privilegeLevelName;
    }

    public void setPrivileges(List<String> privileges)
    {
        this.privileges = privileges;
    }

    public void setSiteID(int siteID)
    {
        this.siteID = siteID;
    }

    public void setMemberUserIDs(List<Integer> memberUserIDs)
    {
        this.memberUserIDs = memberUserIDs;
    }
}
