/*
 * Holds the account data the services return: identity fields, display preferences (time zone,
 * locale, date format), site access, and privileges. Privileges are kept both as one flat list and
 * per site ID. The object is mutable and filled through setters, but only id, name and group
 * membership IDs can be read back through getters. The nested Identifier pairs an IdentifierType
 * with a string value to name one account.
 */
package com.pelreren.jss.core.objects;

import java.util.List;
import java.util.Map;

/**
 * A user account as the services hand it out. An account matched only through its LDAP groups has
 * the id -1.
 */
public class Account implements IAccount
{
    /**
     * How an {@link Identifier} names an account.
     */
    public enum IdentifierType
    {
        JSS_USER_ID,
        LDAP_UID
    }

    /**
     * Names one account by its JSS user id or its LDAP uid; other identifier types name it by
     * username.
     */
    public static class Identifier
    {
        private final IdentifierType type;
        /**
         * The value is always a string, so a JSS user id such as 42 is passed as "42".
         */
        private final String value;

        public Identifier(IdentifierType type, String value)
        {
            this.type = type;
            this.value = value;
        }

        public IdentifierType getType()
        {
            return type;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Stays -1 until setID is called, so an account that never gets an id keeps the group-only
     * marker.
     */
    private int id = -1;
    private String name;
    private String email;
    private String realname;
    private String uid;
    private boolean isMultiSiteAdmin;
    private List<Site> availableSites;
    /**
     * IDs of the account groups this account belongs to. It is null until set, since no default
     * list is created.
     */
    private List<Integer> groupMembershipIDs;
    private String timezoneRegionName;
    private String languageLocale;
    private String dateFormatPattern;
    private String localTimezoneID;
    /**
     * Primitive int, so it reads 0 rather than null before setCurrentSiteID is called.
     */
    private int currentSiteID;
    /**
     * The per-site privilege map is set separately from the flat privileges list below. Nothing
     * here keeps the two consistent.
     */
    private Map<Integer, List<String>> privilegesBySiteID;
    private List<String> privileges;
    private String privilegeLevelName;
    private String accessLevelName;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setRealname(String realname)
    {
        this.realname = realname;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setIsMultiSiteAdmin(boolean isMultiSiteAdmin)
    {
        this.isMultiSiteAdmin = isMultiSiteAdmin;
    }

    public void setAvailableSites(List<Site> availableSites)
    {
        this.availableSites = availableSites;
    }

    public List<Integer> getGroupMembershipIDs()
    {
        return groupMembershipIDs;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getGroupMembershipIDs.
     */
    public void setGroupMembershipIDs(List<Integer> groupMembershipIDs)
    {
        this.groupMembershipIDs = groupMembershipIDs;
    }

    public void setTimezoneRegionName(String timezoneRegionName)
    {
        this.timezoneRegionName = timezoneRegionName;
    }

    public void setLanguageLocale(String languageLocale)
    {
        this.languageLocale = languageLocale;
    }

    public void setDateFormatPattern(String dateFormatPattern)
    {
        this.dateFormatPattern = dateFormatPattern;
    }

    public void setLocalTimezoneID(String localTimezoneID)
    {
        this.localTimezoneID = localTimezoneID;
    }

    public void setCurrentSiteID(int currentSiteID)
    {
        this.currentSiteID = currentSiteID;
    }

    public void setPrivilegesBySiteID(Map<Integer, List<String>> privilegesBySiteID)
    {
        this.privilegesBySiteID = privilegesBySiteID;
    }

    public void setPrivileges(List<String> privileges)
    {
        this.privileges = privileges;
    }

    public void setPrivilegeLevelName(String privilegeLevelName)
    {
        this.privilegeLevelName = privilegeLevelName;
    }

    public void setAccessLevelName(String accessLevelName)
    {
        this.accessLevelName = accessLevelName;
    }
}
