package com.pelreren.jss.core.objects.enrollment;

import com.pelreren.jss.core.objects.Site;

/**
 * A group of users allowed to enroll devices: all JSS users, all LDAP users or one LDAP group,
 * limited to one site or open to any site.
 */
public class EnrollmentAccessGroup
{
    /** Site id stored for a group open to any site. */
    private static final int ANY_SITE_ID = -2;

    /**
     * The kind of group; the type value is what the database stores.
     */
    public enum AccessGroupType
    {
        /**
         * These numbers are what the database stores; changing one makes rows already stored read
         * back as another type or as null.
         */
        ALL_JSS_USERS(0),
        ALL_LDAP_USERS(1),
        LDAP_GROUP(2);

        private final int type;

        AccessGroupType(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return type;
        }

        /**
         * Returns null for a stored value that matches no constant.
         */
        static AccessGroupType fromType(int type)
        {
            for (AccessGroupType groupType : values())
            {
                if (groupType.type == type)
                {
                    return groupType;
                }
            }
            return null;
        }
    }

    private AccessGroupType type;
    private String uniqueID;
    private String name = "";
    private String groupId = "";
    /**
     * -1 until an LDAP server id is set.
     */
    private int ldapServerID = -1;
    private boolean enableEnterpriseEnrollment;
    private boolean enableBYOEnrollment;
    private boolean requireEULA;
    /**
     * When true, getSiteID ignores site, so a site set alongside it is not what gets stored.
     */
    private boolean anySite;
    private Site site;

    public EnrollmentAccessGroup()
    {
    }

    /**
     * Builds a stored group; groupId is the group's id in its directory.
     */
    public EnrollmentAccessGroup(int type, String name, String groupId, int ldapServerID, boolean enableEnterpriseEnrollment,
                                 boolean enableBYOEnrollment, boolean requireEULA)
    {
        // A type number matching no constant leaves type null rather than failing here.
        this.type = AccessGroupType.fromType(type);
        this.name = name;
        this.groupId = groupId;
        this.ldapServerID = ldapServerID;
        this.enableEnterpriseEnrollment = enableEnterpriseEnrollment;
        this.enableBYOEnrollment = enableBYOEnrollment;
        this.requireEULA = requireEULA;
    }

    public AccessGroupType getType()
    {
        return type;
    }

    public void setType(AccessGroupType type)
    {
        this.type = type;
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The group's id in its directory.
     */
    public String getId()
    {
        return groupId;
    }

    public void setId(String groupId)
    {
        this.groupId = groupId;
    }

    public int getLdapServerID()
    {
        return ldapServerID;
    }

    public void setLdapServerID(int ldapServerID)
    {
        this.ldapServerID = ldapServerID;
    }

    public boolean isEnableEnterpriseEnrollment()
    {
        return enableEnterpriseEnrollment;
    }

    public void setEnableEnterpriseEnrollment(boolean enableEnterpriseEnrollment)
    {
        this.enableEnterpriseEnrollment = enableEnterpriseEnrollment;
    }

    public boolean isEnableBYOEnrollment()
    {
        return enableBYOEnrollment;
    }

    public void setEnableBYOEnrollment(boolean enableBYOEnrollment)
    {
        this.enableBYOEnrollment = enableBYOEnrollment;
    }

    public boolean isRequireEULA()
    {
        return requireEULA;
    }

    public void setRequireEULA(boolean requireEULA)
    {
        this.requireEULA = requireEULA;
    }

    public boolean isAnySite()
    {
        return anySite;
    }

    public void setAnySite(boolean anySite)
    {
        this.anySite = anySite;
    }

    public Site getSite()
    {
        return site;
    }

    public void setSite(Site site)
    {
        this.site = site;
    }

    /**
     * The site id to store: -2 for any site, -1 when no site is set.
     */
    public int getSiteID()
    {
        // anySite is checked first, so -2 wins even when a site is also set.
        if (anySite)
        {
            return ANY_SITE_ID;
        }
        // No site and not anySite gives -1, which is distinct from the any-site value -2.
        return site == null ? -1 : site.getID();
    }
}
