/*
 * Reads and writes computers in computers_denormalized and answers questions about them: lookups
 * by ID or UDID, managed and unmanaged counts, smart group recalculation, and what holds a
 * computer in scope. Most queries go through DataSource.runSelect with a small RsFunction, and a
 * null result is turned into an empty list, zero, false or an empty string. getComputerByUDID,
 * read, create and execute instead prepare statements by hand and close them in finally blocks.
 * lookupManagement collects the IDs that deployment tables include, removes the excluded ones and
 * loads the remaining objects through each type's helper. ComputerShell is the light result of the
 * ID and UDID lookups, and Computer is the full one.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ScopeCount;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computergroup.SmartComputerGroup;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Stores computers in "computers_denormalized" (computer_id, computer_name; udid and the
 * encrypted management account password are kept there too).
 */
public class ComputerHelper extends CRUDHelper<Computer>
{
    private static final Logger jamfLog = Logger.getLogger(ComputerHelper.class);
    /**
     * Shared instance behind the static lookups. The public constructor still lets other code
     * create its own.
     */
    private static final ComputerHelper instance = new ComputerHelper();

    /**
     * Orders reported MAC addresses by their text, ignoring case; addresses without a value come
     * last.
     */
    public static final Comparator<MacAddress> MacAddressComparator = new Comparator<MacAddress>()
    {
        @Override
        public int compare(MacAddress a, MacAddress b)
        {
            // The MacAddress objects themselves must not be null, because getValue is called on
            // both before any check.
            if (a.getValue() == null || b.getValue() == null)
            {
                // A null value sorts after any non-null value, and two nulls are equal. For
                // example, a null against "00:1A" gives 1, "00:1A" against a null gives -1, and
                // two nulls give 0.
                return a.getValue() == null ? (b.getValue() == null ? 0 : 1) : -1;
            }
            // Case is ignored, so "0a:1b" and "0A:1B" compare as equal.
            return a.getValue().compareToIgnoreCase(b.getValue());
        }
    };

    public ComputerHelper()
    {
        super(new Computer());
    }

    public static ComputerHelper getInstance()
    {
        return instance;
    }

    /**
     * Returns null when no computer has this ID.
     */
    public static ComputerShell getComputerByID(int id)
    {
        // The full computer is read and only its ID and name are kept. The shell's management
        // password stays empty because read does not select it.
        Computer computer = instance.read(id);
        return computer == null ? null : new ComputerShell(computer.getID(), computer.getName());
    }

    /** The computer's overview (ID and name); null when no computer has this ID. */
    public static ComputerShell lookupComputerOverview(int id)
    {
        return getComputerByID(id);
    }

    /**
     * The computer with this UDID and its management account password, or null.
     */
    public static ComputerShell getComputerByUDID(String udid)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Only the first matching row is used, and the stored password is decrypted before it
            // is put on the shell.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT computer_id, computer_name, management_password_encrypted FROM computers_denormalized WHERE udid = ?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                ComputerShell shell = new ComputerShell(rs.getInt("computer_id"), rs.getString("computer_name"));
                shell.setManagementPassword(PasswordService.decrypt(rs.getString("management_password_encrypted")));
                return shell;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a failed decrypt, is logged and ends in null, the same result
            // as an unknown UDID.
            jamfLog.error("Error reading computer " + udid, e);
        }
        finally
        {
            // Runs on every path, so the statement and result set are closed even after the return
            // inside try.
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    /** The computer with all it holds, or null. */
    public static Computer lookupDetailedComputer(int id)
    {
        return instance.read(id);
    }

    public static int getManagedComputerCount()
    {
        return countComputers(1);
    }

    public static int getUnmanagedComputerCount()
    {
        return countComputers(0);
    }

    private static int countComputers(int managed)
    {
        // managed is 1 or 0 and is matched against is_managed. A failed select, which gives null,
        // counts as zero.
        Integer count = DataSource.runSelect("SELECT COUNT(*) FROM computers_denormalized WHERE is_managed=?", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? rs.getInt(1) : 0;
            }
        }, managed);
        return count == null ? 0 : count;
    }

    /**
     * Works out the smart computer groups again after the computer changed (static groups are set
     * by hand and do not change); with logChanges, each group the computer joined or left is
     * logged.
     */
    public static void updateGroupMembership(Computer computer, boolean logChanges, boolean smartGroups) throws MembershipCalculationException
    {
        // With no computer, or when smart groups are not requested, nothing is recalculated or
        // logged.
        if (computer == null || !smartGroups)
        {
            return;
        }
        List<Integer> groupIds = DataSource.runSelect("SELECT computer_group_id FROM computer_groups WHERE is_smart=1", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> ids = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    ids.add(rs.getInt(1));
                }
                return ids;
            }
        });
        // Unlike the other lookups here, a failed read is not treated as empty: a null list is
        // raised as MembershipCalculationException instead of being read as having no smart
        // groups.
        if (groupIds == null)
        {
            throw new MembershipCalculationException("Unable to read the smart computer groups", null);
        }
        for (Integer groupId : groupIds)
        {
            ComputerGroup group = ComputerGroupHelper.getComputerGroupByID(groupId);
            // IDs whose group cannot be loaded, or that load as another kind of group, are
            // skipped.
            if (group instanceof SmartComputerGroup)
            {
                // Membership is read from computer_group_computers before and after
                // recalculateMembership, which is given no computer. A change is logged only when
                // logChanges is set and the two readings differ.
                boolean before = isGroupMember(groupId, computer.getID());
                ((SmartComputerGroup) group).recalculateMembership();
                if (logChanges && before != isGroupMember(groupId, computer.getID()))
                {
                    jamfLog.info("Computer " + computer.getName() + (before ? " left" : " joined") + " smart group " + group.getName());
                }
            }
        }
    }

    private static boolean isGroupMember(int groupId, int computerId)
    {
        // True only when a membership row exists. A failed query reads as not a member.
        Boolean member = DataSource.runSelect("SELECT 1 FROM computer_group_computers WHERE computer_group_id=? AND computer_id=?", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next();
            }
        }, groupId, computerId);
        return member != null && member;
    }

    /**
     * What manages the computer: the policies, eBooks, Mac App Store apps, configuration profiles,
     * managed preference profiles and restricted software whose scope holds it (all computers, the
     * computer, one of its groups, or the user given) and does not exclude it, seen from the site
     * given (null: all sites), and its smart and static groups. Keys: "policies", "ebooks",
     * "macApps", "configProfiles", "managedPreferenceProfiles", "restrictedSoftware" (ScopeCount
     * each) and "smartGroups", "staticGroups" (lists).
     */
    public Map<String, Object> lookupManagement(Computer computer, String username, Site site)
    {
        // computer must not be null. A null or empty username matches no user target, because
        // targeted requires a non-empty target_name equal to it.
        int id = computer.getID();
        Map<String, Object> management = new HashMap<>();

        ScopeCount<Policy> policies = new ScopeCount<>();
        // Policies alone also take those flagged all_computers in the policies table, on top of
        // their deployment rows. Exclusions are removed after that union, so an excluded computer
        // loses an all-computers policy too.
        Set<Integer> policyIds = inScope("policy_deployment", "policy_id", id, username);
        List<Integer> allComputers = DataSource.runSelect("SELECT policy_id FROM policies WHERE all_computers=1", jamfLog, ID_READER);
        policyIds.addAll(allComputers == null ? new ArrayList<Integer>() : allComputers);
        policyIds.removeAll(excluded("policy_deployment", "policy_id", id, username));
        PolicyHelper policyHelper = new PolicyHelper();
        for (Integer policyId : policyIds)
        {
            // A policy that cannot be read comes back null and is skipped by addIfVisible.
            addIfVisible(policies, policyHelper.read(policyId, null), site);
        }
        management.put("policies", policies);

        ScopeCount<EBook> ebooks = new ScopeCount<>();
        Set<Integer> ebookIds = inScopeNotExcluded("ebook_deployment", "ebook_id", id, username);
        // Every eBook is loaded and then filtered by ID, so the list keeps the order of
        // EBookHelper.getEBooks rather than the order of the deployment query.
        for (EBook ebook : EBookHelper.getEBooks())
        {
            if (ebookIds.contains(ebook.getID()))
            {
                addIfVisible(ebooks, ebook, site);
            }
        }
        management.put("ebooks", ebooks);

        ScopeCount<MacApp> macApps = new ScopeCount<>();
        for (Integer appId : inScopeNotExcluded("mac_app_deployment", "mac_app_id", id, username))
        {
            // Mac apps are looked up by their ID as a string. One that is not found is skipped by
            // addIfVisible.
            addIfVisible(macApps, MacAppHelper.getMacAppByID(String.valueOf(appId)), site);
        }
        management.put("macApps", macApps);

        ScopeCount<OSXConfigurationProfile> profiles = new ScopeCount<>();
        for (Integer profileId : inScopeNotExcluded("os_x_configuration_profile_deployment", "os_x_configuration_profile_id", id, username))
        {
            // Configuration profiles get no site filter here, unlike policies, eBooks and Mac
            // apps. A profile that does not load is left out.
            OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(profileId);
            if (profile != null)
            {
                profiles.getObjectList().add(profile);
            }
        }
        management.put("configProfiles", profiles);

        ScopeCount<ManagedPreferenceProfile> preferences = new ScopeCount<>();
        for (Integer profileId : inScopeNotExcluded("managed_preference_profile_deployment", "managed_preference_profile_id", id, username))
        {
            // Managed preference profiles and restricted software are built from their ID and name
            // only. A missing name row gives an empty name, and the entry is kept.
            preferences.getObjectList().add(new ManagedPreferenceProfile(profileId, name("managed_preference_profiles", "managed_preference_profile_id", profileId)));
        }
        management.put("managedPreferenceProfiles", preferences);

        ScopeCount<RestrictedSoftware> restricted = new ScopeCount<>();
        for (Integer softwareId : inScopeNotExcluded("restricted_software_deployment", "restricted_software_id", id, username))
        {
            restricted.getObjectList().add(new RestrictedSoftware(softwareId, name("restricted_software", "restricted_software_id", softwareId)));
        }
        management.put("restrictedSoftware", restricted);

        // Groups come from stored membership rows, so they reflect the most recent recalculation.
        management.put("smartGroups", groups(id, true));
        management.put("staticGroups", groups(id, false));
        return management;
    }

    /**
     * Collects the first column of each row as an int. Shared by the all-computers policy query,
     * targeted and groups.
     */
    private static final RsFunction<List<Integer>> ID_READER = new RsFunction<List<Integer>>()
    {
        @Override
        public List<Integer> apply(ResultSet rs) throws SQLException
        {
            List<Integer> ids = new ArrayList<>();
            while (rs != null && rs.next())
            {
                ids.add(rs.getInt(1));
            }
            return ids;
        }
    };

    /** IDs of the objects of a deployment table whose included (or excluded) targets hold the computer. */
    private static Set<Integer> targeted(String table, String key, int computerId, String username, boolean exclusion)
    {
        // exclusion picks included (0) or excluded (1) deployment rows. A row matches when it
        // targets all computers, this computer, a group the computer is stored in, or the
        // username, and an empty target_name never matches. table and key are placed into the SQL
        // text, so they must be the fixed names the callers pass.
        List<Integer> ids = DataSource.runSelect("SELECT DISTINCT " + key + " FROM " + table + " WHERE exclusion=? AND (target_type='all_computers'"
                + " OR (target_type='computer' AND target_id=?)"
                + " OR (target_type='computer_group' AND target_id IN (SELECT computer_group_id FROM computer_group_computers WHERE computer_id=?))"
                + " OR (target_type='user' AND target_name<>'' AND target_name=?))", jamfLog, ID_READER, exclusion ? 1 : 0, computerId, computerId, username);
        // LinkedHashSet drops duplicate IDs while keeping row order. A failed select gives an
        // empty set that can still be changed, so callers can add to it and remove from it.
        return ids == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(ids);
    }

    private static Set<Integer> inScope(String table, String key, int computerId, String username)
    {
        return targeted(table, key, computerId, username, false);
    }

    private static Set<Integer> excluded(String table, String key, int computerId, String username)
    {
        return targeted(table, key, computerId, username, true);
    }

    private static Set<Integer> inScopeNotExcluded(String table, String key, int computerId, String username)
    {
        // Example: included {3, 7, 9} minus excluded {7} gives {3, 9}. An ID that is both included
        // and excluded is always dropped.
        Set<Integer> ids = inScope(table, key, computerId, username);
        ids.removeAll(excluded(table, key, computerId, username));
        return ids;
    }

    private static <T extends CRUDObject> void addIfVisible(ScopeCount<T> scope, T object, Site site)
    {
        // Without a site every non-null object is kept. With a site, only objects whose site has
        // the same ID are added.
        if (object != null && (site == null || SiteHelper.getSiteForObject(object).getID() == site.getID()))
        {
            scope.getObjectList().add(object);
        }
    }

    private static String name(String table, String key, int id)
    {
        // table and key are placed into the SQL text. A missing row and a failed query both give
        // the empty string.
        String name = DataSource.runSelect("SELECT name FROM " + table + " WHERE " + key + "=?", jamfLog, new RsFunction<String>()
        {
            @Override
            public String apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? rs.getString(1) : "";
            }
        }, id);
        return name == null ? "" : name;
    }

    /** The computer's smart or static groups. */
    private static List<ComputerGroup> groups(int computerId, boolean smart)
    {
        List<ComputerGroup> groups = new ArrayList<>();
        // Membership is joined to the group table so rows can be filtered by is_smart and sorted
        // by group name. Groups that fail to load are left out.
        List<Integer> ids = DataSource.runSelect("SELECT g.computer_group_id FROM computer_group_computers m JOIN computer_groups g ON g.computer_group_id = m.computer_group_id"
                + " WHERE m.computer_id=? AND g.is_smart=? ORDER BY g.computer_group_name", jamfLog, ID_READER, computerId, smart ? 1 : 0);
        for (Integer id : ids == null ? new ArrayList<Integer>() : ids)
        {
            ComputerGroup group = ComputerGroupHelper.getComputerGroupByID(id);
            if (group != null)
            {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Records whether the computer's MDM certificate must be renewed. */
    public static boolean updateMdmCertDirty(boolean dirty, int computerId)
    {
        // The flag is stored as 1 or 0.
        return DataSource.runQuery("UPDATE computers_denormalized SET mdm_cert_dirty=? WHERE computer_id=?", jamfLog, dirty ? 1 : 0, computerId);
    }

    /**
     * Stores the computer's management account password, encrypted.
     */
    public static boolean updateManagementAccountPassword(ComputerShell computer)
    {
        String password = computer.getManagementPassword();
        return DataSource.runQuery("UPDATE computers_denormalized SET management_password_encrypted = ? WHERE computer_id = ?", jamfLog,
            password == null || password.isEmpty() ? "" : PasswordService.encrypt(password), computer.getID());
    }

    @Override
    protected Computer read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Only these five columns are filled in on the Computer returned.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT computer_id, computer_name, udid, serial_number, mac_address FROM computers_denormalized WHERE computer_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                Computer computer = new Computer();
                computer.setID(rs.getInt("computer_id"));
                computer.setName(rs.getString("computer_name"));
                computer.setUdid(rs.getString("udid"));
                computer.setSerialNumber(rs.getString("serial_number"));
                computer.setMacAddress(rs.getString("mac_address"));
                return computer;
            }
        }
        catch (Exception e)
        {
            // Errors are logged and lead to null, the same result as a missing row.
            jamfLog.error("Error reading computer " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    @Override
    protected boolean create(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            // Only the name is inserted. The generated key becomes the computer's ID, and a
            // failure leaves the ID unchanged and returns false.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO computers_denormalized (computer_name) VALUES (?)");
            ps.setString(1, computer.getName());
            computer.setID(DataSource.executeInsertAndReturnAutoID(ps));
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating computer", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean update(Computer computer)
    {
        // withName set to true binds the name before the ID, matching the order of the
        // placeholders.
        return execute("UPDATE computers_denormalized SET computer_name = ? WHERE computer_id = ?", computer, true);
    }

    @Override
    protected boolean delete(Computer computer)
    {
        return execute("DELETE FROM computers_denormalized WHERE computer_id = ?", computer, false);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // One row with the fixed label 'Computer' and the total number of rows.
        return buildFrequencyDistributionList("SELECT 'Computer' AS metricType, COUNT(*) AS cnt FROM computers_denormalized");
    }

    private static boolean execute(String sql, Computer computer, boolean withName)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // Placeholder positions shift: with a name, placeholder 1 is the name and placeholder
            // 2 the ID; without one, the ID is placeholder 1. The SQL must list its placeholders
            // in that order.
            int i = 1;
            if (withName)
            {
                ps.setString(i++, computer.getName());
            }
            ps.setInt(i, computer.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error writing computer " + computer.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
