package com.pelreren.jss.objects.user;

import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * An administrator account of the web interface and API. A full-access account holds its
 * privileges globally; a site account holds them per site, and the ones of its current site
 * apply. A group-based account is not stored: it gets the privileges of the account groups it
 * was matched to (global ones, and per site those of its current site).
 */
public class Account extends CRUDObject implements IAccount
{
    /**
     * Values of accessLevel. In privilege checks, any level other than FULL_ACCESS and
     * GROUP_BASED_ACCESS works as site access.
     */
    public static final int FULL_ACCESS = 0;
    public static final int SITE_ACCESS = 1;
    public static final int GROUP_BASED_ACCESS = 2;

    /** The privilege set that holds every privilege (for a full-access account). */
    public static final String ADMINISTRATOR = "Administrator";

    /**
     * The privilege set name a new account starts with.
     */
    private static final String DEFAULT_PRIVILEGE_LEVEL = "Custom";

    public static enum AccountStatus
    {
        Enabled, Disabled;
    }

    /**
     * -1 until the account is stored; preferences are not read while it is -1.
     */
    private int id = -1;
    private String name = "";
    private String realname = "";
    private String email = "";
    /**
     * Holds the BCrypt hash set by setNewPassword; empty until a password is set.
     */
    private String passwordHash = "";
    private int accessLevel = FULL_ACCESS;
    private AccountStatus accountStatus = AccountStatus.Enabled;
    /**
     * -1 when no site is chosen; then no site privileges apply unless some are held for site ID
     * -1.
     */
    private int currentSiteID = -1;
    private String privilegeLevelName = DEFAULT_PRIVILEGE_LEVEL;
    /**
     * The global privileges; a list, so duplicates from several groups are kept.
     */
    private List<Privilege> privileges = new ArrayList<Privilege>();
    private Map<Integer, Set<Privilege>> privilegesBySiteID = new HashMap<Integer, Set<Privilege>>();
    private List<Integer> groupMembershipIDs = new ArrayList<Integer>();
    /** The directory's uid of an account found through LDAP; empty otherwise. */
    private String uid = "";
    private int ldapServerID = -1;
    private boolean loginChecksCompleted;
    private String sessionToken = "";
    private String timezoneRegionName = "";
    private String languageLocale = AccountHelper.DEFAULT_LANGUAGE_LOCALE;
    private String dateFormatPattern = AccountHelper.DEFAULT_DATE_FORMAT_PATTERN;

    private String searchTypeMobileDevices = "Mobile Devices";
    /** Results of mobile device searches this account ran, kept by their UUID for paging back. */
    private Map<String, MobileDeviceSearchResult> mobileDeviceSearchResults = new ConcurrentHashMap<String, MobileDeviceSearchResult>();

    public Account()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Accounts";
        privilegeRead = "Read Accounts";
        privilegeUpdate = "Update Accounts";
        privilegeDelete = "Delete Accounts";
        humanReadableName = "Account";
        humanReadableNamePlural = "Accounts";
    }

    /**
     * True when no privilege is named (blank), or when the privileges in force hold the named one:
     * the global ones for full access, those of the current site otherwise. An enabled
     * full-access account with the ADMINISTRATOR privilege set holds every privilege.
     */
    public boolean isPrivileged(String privilege)
    {
        // A blank privilege name needs no privilege, so even a disabled account passes.
        if (privilege == null || privilege.trim().isEmpty())
        {
            return true;
        }
        // Disabled accounts are refused before the administrator check, so a disabled
        // administrator holds nothing.
        if (accountStatus == AccountStatus.Disabled)
        {
            return false;
        }
        if (isAdministrator())
        {
            return true;
        }
        return getPrivilegesInForce().contains(new Privilege(privilege));
    }

    /**
     * A null privilege means the action needs none of its own (commands), so it is allowed.
     */
    public boolean isPrivileged(Privilege privilege)
    {
        return privilege == null || isPrivileged(privilege.getPrivilege());
    }

    /**
     * Full access gives the global privileges only; group-based gives the global ones plus the
     * current site's; any other level gives the current site's only. For every level but full
     * access, a new set is built on each call.
     */
    private Collection<Privilege> getPrivilegesInForce()
    {
        if (accessLevel == FULL_ACCESS)
        {
            return privileges;
        }
        Set<Privilege> inForce = new HashSet<Privilege>();
        if (accessLevel == GROUP_BASED_ACCESS)
        {
            inForce.addAll(privileges);
        }
        Set<Privilege> sitePrivileges = privilegesBySiteID.get(currentSiteID);
        if (sitePrivileges != null)
        {
            inForce.addAll(sitePrivileges);
        }
        return inForce;
    }

    public void addPrivilege(Privilege privilege)
    {
        privileges.add(privilege);
    }

    /**
     * Adds the privileges of each group: a full-access group's to the global privileges, a site
     * group's to those of its site. Privileges two groups share are listed twice.
     */
    public void addPrivilegesFromGroups(List<AccountGroup> groups)
    {
        // Groups at any level other than FULL_ACCESS are treated as site groups.
        for (AccountGroup group : groups)
        {
            if (group.getAccessLevel() == FULL_ACCESS)
            {
                privileges.addAll(group.getPrivileges());
            }
            else
            {
                // Creates the site's set the first time a group for that site is met.
                if (!privilegesBySiteID.containsKey(group.getSiteID()))
                {
                    privilegesBySiteID.put(group.getSiteID(), new HashSet<Privilege>());
                }
                privilegesBySiteID.get(group.getSiteID()).addAll(group.getPrivileges());
            }
        }
    }

    /** The global privileges; an administrator holds every privilege. */
    public List<Privilege> getPrivileges()
    {
        // The account's own list is returned, so changes to it change the account; an
        // administrator gets PrivilegeHelper's list instead.
        return isAdministrator() ? PrivilegeHelper.getAllPrivileges() : privileges;
    }

    public Map<Integer, Set<Privilege>> getPrivilegesBySiteID()
    {
        return privilegesBySiteID;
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

    public String getUsername()
    {
        return name;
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

    String getPasswordHash()
    {
        return passwordHash;
    }

    void setPasswordHash(String passwordHash)
    {
        this.passwordHash = passwordHash;
    }

    /** Sets the password; only its BCrypt hash is kept. */
    public void setNewPassword(String password)
    {
        // Uses a new random salt each time, so setting the same password twice gives different
        // hashes.
        this.passwordHash = BCrypt.hashpw(password, BCrypt.gensalt());
    }

    public int getAccessLevel()
    {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel)
    {
        this.accessLevel = accessLevel;
    }

    public String getAccessLevelName()
    {
        return getAccessLevelName(accessLevel);
    }

    static String getAccessLevelName(int accessLevel)
    {
        switch (accessLevel)
        {
            case FULL_ACCESS:
                return "Full Access";
            case SITE_ACCESS:
                return "Site Access";
            // Any level other than full or site access, not only GROUP_BASED_ACCESS, is named
            // "Group Access".
            default:
                return "Group Access";
        }
    }

    /** The name of the privilege set the account was given, such as "Administrator" or "Custom". */
    public String getPrivilegeLevelName()
    {
        return privilegeLevelName;
    }

    void setPrivilegeLevelName(String privilegeLevelName)
    {
        this.privilegeLevelName = privilegeLevelName;
    }

    /** Gives the account a privilege set, such as ADMINISTRATOR. */
    public void setPrivilegeLevel(String privilegeLevel)
    {
        this.privilegeLevelName = privilegeLevel;
    }

    /** A full-access account with the ADMINISTRATOR privilege set, which holds every privilege. */
    boolean isAdministrator()
    {
        // Needs both full access and the ADMINISTRATOR set; a site or group account given that set
        // gets no extra privileges.
        return accessLevel == FULL_ACCESS && ADMINISTRATOR.equals(privilegeLevelName);
    }

    /**
     * The sites the account may work in: every site when it holds global privileges (full access,
     * or a full-access group), otherwise the sites it holds privileges for.
     */
    public List<Site> getAvailableSites()
    {
        List<Site> sites = new ArrayList<Site>();
        // A group-based account holding any global privilege, as from a full-access group, sees
        // every site.
        if (accessLevel == FULL_ACCESS || (accessLevel == GROUP_BASED_ACCESS && !privileges.isEmpty()))
        {
            List<Site> allSites = SiteHelper.getSites();
            // A null list from SiteHelper gives no sites instead of failing.
            if (allSites != null)
            {
                sites.addAll(allSites);
            }
            return sites;
        }
        for (Integer siteID : privilegesBySiteID.keySet())
        {
            // Site IDs for which no site is found are skipped.
            Site site = SiteHelper.getSiteByID(siteID);
            if (site != null)
            {
                sites.add(site);
            }
        }
        return sites;
    }

    public boolean isMultiSiteAdmin()
    {
        // True only with two or more sites; the whole site list is built to find out.
        return getAvailableSites().size() > 1;
    }

    /** IDs of the account groups the account belongs to or was matched to. */
    /** The names of the privileges held for each site, by site ID. */
    public Map<Integer, Set<String>> getPrivilegeStringsBySiteID()
    {
        Map<Integer, Set<String>> names = new HashMap<Integer, Set<String>>();
        // Builds new sets, so changing the result does not change the account's privileges.
        for (Map.Entry<Integer, Set<Privilege>> entry : privilegesBySiteID.entrySet())
        {
            Set<String> siteNames = new HashSet<String>();
            for (Privilege privilege : entry.getValue())
            {
                siteNames.add(privilege.getPrivilege());
            }
            names.put(entry.getKey(), siteNames);
        }
        return names;
    }

    /** The LDAP server the account was found in; -1 for a stored account. */
    public void setLdapServerID(int ldapServerID)
    {
        this.ldapServerID = ldapServerID;
    }

    /** Marks that the checks made at sign-in (account found, not disabled) were already made. */
    public void setLoginChecksCompleted(boolean loginChecksCompleted)
    {
        this.loginChecksCompleted = loginChecksCompleted;
    }

    /** The token a signed-in session's forms carry against cross-site request forgery. */
    public void setSessionToken(String sessionToken)
    {
        this.sessionToken = sessionToken;
    }

    public List<Integer> getGroupMembershipIDs()
    {
        return groupMembershipIDs;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    /** The time zone the account chose (a region name such as "Europe/Paris"); the server's when none. */
    public String getTimezoneRegionName()
    {
        // An empty name falls back to the server's zone at call time, so it follows later changes
        // to the server default.
        return timezoneRegionName.isEmpty() ? getLocalTimezoneID() : timezoneRegionName;
    }

    void setTimezoneRegionName(String timezoneRegionName)
    {
        this.timezoneRegionName = timezoneRegionName;
    }

    /** The time zone of the server. */
    public String getLocalTimezoneID()
    {
        return TimeZone.getDefault().getID();
    }

    public String getLanguageLocale()
    {
        return languageLocale;
    }

    void setLanguageLocale(String languageLocale)
    {
        this.languageLocale = languageLocale;
    }

    /** Sets the language of the account; null keeps the default. */
    public void setLocale(Locale locale)
    {
        // Stored as Locale.toString, for example "en_US".
        this.languageLocale = locale == null ? AccountHelper.DEFAULT_LANGUAGE_LOCALE : locale.toString();
    }

    public String getDateFormatPattern()
    {
        return dateFormatPattern;
    }

    void setDateFormatPattern(String dateFormatPattern)
    {
        this.dateFormatPattern = dateFormatPattern;
    }

    public AccountStatus getAccountStatus()
    {
        return accountStatus;
    }

    public void setAccountStatus(AccountStatus accountStatus)
    {
        this.accountStatus = accountStatus;
    }

    public int getCurrentSiteID()
    {
        return currentSiteID;
    }

    public void setCurrentSiteID(int currentSiteID)
    {
        this.currentSiteID = currentSiteID;
    }

    public String getSearchTypeMobileDevices()
    {
        return searchTypeMobileDevices;
    }

    public void setSearchTypeMobileDevices(String searchTypeMobileDevices)
    {
        this.searchTypeMobileDevices = searchTypeMobileDevices;
    }

    /** How typed search terms match device fields; a stored preference, "Contains" when unset. */
    public String getMobileDeviceSearchMethod()
    {
        return readPreference("mobileDeviceSearchMethod", "Contains");
    }

    public String getMobileDeviceAppSearchMethod()
    {
        return readPreference("mobileDeviceAppSearchMethod", "Contains");
    }

    /** The inventory fields shown as columns of mobile device search results. */
    public List<String> getDefaultMobileDeviceHeadings()
    {
        // An unstored account (ID -1) reads no stored headings; when none are stored, Display
        // Name, Serial Number and Model are used, in that order.
        List<String> headings = id == -1 ? new ArrayList<String>() : DefaultsCommand.defaultsReadArrayList(this, "mobileDeviceHeadings");
        if (headings.isEmpty())
        {
            headings.add("Display Name");
            headings.add("Serial Number");
            headings.add("Model");
        }
        return headings;
    }

    private String readPreference(String key, String defaultValue)
    {
        if (id == -1)
        {
            return defaultValue;
        }
        List<String> values = DefaultsCommand.defaultsReadArrayList(this, key);
        // Only the first stored value is used; an empty list gives the default.
        return values.isEmpty() ? defaultValue : values.get(0);
    }

    public MobileDeviceSearchResult getMobileDeviceSearchResult(String uuid)
    {
        // A null UUID gives null, since a ConcurrentHashMap lookup with a null key throws.
        return uuid == null ? null : mobileDeviceSearchResults.get(uuid);
    }

    public void addMobileDeviceSearchResult(String uuid, MobileDeviceSearchResult result)
    {
        // A null UUID or result throws here, because ConcurrentHashMap takes no null keys or
        // values; a repeated UUID replaces the earlier result.
        mobileDeviceSearchResults.put(uuid, result);
    }

    private static AccountHelper getAccountHelper()
    {
        // Looked up on each call, not held in the account.
        return CRUDHelper.getCRUDHelper(AccountHelper.class);
    }

    @Override
    public boolean create(Account user)
    {
        return getAccountHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return getAccountHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return getAccountHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return getAccountHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 56;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // The description holds no password hash, session token or privileges.
        desc.addAttribute("Username", name, false);
        desc.addAttribute("Full Name", realname, false);
        desc.addAttribute("Email", email, false);
        desc.addAttribute("Access Level", getAccessLevelName(), false);
        desc.addAttribute("Privilege Set", privilegeLevelName, false);
        desc.addAttribute("Status", accountStatus.name(), false);
        return desc.toString();
    }
}
