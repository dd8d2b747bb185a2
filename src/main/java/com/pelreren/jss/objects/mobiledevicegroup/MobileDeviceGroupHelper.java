/*
 * Reads and writes mobile device groups across mobile_device_groups, their criteria and their
 * memberships. Every static lookup goes through select, which runs SELECT with READ_GROUPS to
 * build a SmartMobileDeviceGroup or a MobileDeviceGroup for each row and then loads each group's
 * criteria. create inserts the row with only name and kind, takes the generated ID, and then calls
 * update, which writes the wallpaper settings, the remaining columns, the criteria, the site and
 * the members. storeMembers compares the group's member IDs with the stored ones, writes the
 * difference and hands the joined and left IDs to the group.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettingsHelper;
import com.pelreren.jss.objects.site.SiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores mobile device groups in mobile_device_groups (is_smart_group tells which kind a row is),
 * their criteria in smart_mobile_device_group_criteria and their members in
 * mobile_device_group_memberships.
 */
public abstract class MobileDeviceGroupHelper<T extends MobileDeviceGroup> extends CRUDHelper<T> implements IMobileDeviceGroupHelper
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceGroupHelper.class);
    /**
     * No WHERE or ORDER BY here; callers append one that starts with a space, such as " WHERE
     * mobile_device_group_id=?".
     */
    private static final String SELECT = "SELECT mobile_device_group_id, mobile_device_group_name, is_smart_group, notify_on_change, wallpaper_settings_id FROM mobile_device_groups";

    /**
     * A null result set gives an empty list. The class is picked by is_smart_group == 1; the row
     * constructor of either class reads the same columns.
     */
    private static final RsFunction<List<MobileDeviceGroup>> READ_GROUPS = new RsFunction<List<MobileDeviceGroup>>()
    {
        @Override
        public List<MobileDeviceGroup> apply(ResultSet rs) throws SQLException
        {
            List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>();
            while (rs != null && rs.next())
            {
                MobileDeviceGroup group = rs.getInt("is_smart_group") == 1 ? new SmartMobileDeviceGroup(rs) : new MobileDeviceGroup(rs);
                // update writes -1 when a group has no wallpaper settings, so only a positive ID
                // loads settings. For example, a row with -1 or 0 leaves the group without
                // settings.
                int settingsID = rs.getInt("wallpaper_settings_id");
                if (settingsID > 0)
                {
                    // Each row that has settings costs a separate read through a new helper.
                    group.setWallpaperAutomatedManagementSettings(new WallpaperAutomatedManagementSettingsHelper().read(settingsID));
                }
                groups.add(group);
            }
            return groups;
        }
    };

    public MobileDeviceGroupHelper(T object)
    {
        super(object);
    }

    /**
     * A null from runSelect becomes an empty list, so callers can loop without a check. Each
     * returned group costs one more query for its criteria.
     */
    private static List<MobileDeviceGroup> select(String where, Object... params)
    {
        List<MobileDeviceGroup> groups = DataSource.runSelect(SELECT + where, jamfLog, READ_GROUPS, params);
        if (groups == null)
        {
            return new ArrayList<MobileDeviceGroup>();
        }
        for (MobileDeviceGroup group : groups)
        {
            loadCriteria(group);
        }
        return groups;
    }

    private static MobileDeviceGroup first(List<MobileDeviceGroup> groups)
    {
        // Gives null on an empty list. When several rows match, the first one in the order the
        // database returned is used.
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** All groups by name. */
    public static List<MobileDeviceGroup> getMobileDeviceGroups()
    {
        return select(" ORDER BY mobile_device_group_name");
    }

    /** The group, or null if there is none with this ID. */
    public static MobileDeviceGroup getMobileDeviceGroupByID(int id)
    {
        return first(select(" WHERE mobile_device_group_id=?", id));
    }

    /** The group with this name, or null. */
    public static MobileDeviceGroup getMobileDeviceGroupByName(String name)
    {
        // Names are not forced unique here, so with two groups of this name the first row returned
        // wins.
        return first(select(" WHERE mobile_device_group_name=?", name));
    }

    /** True when another group already has the group's name. */
    public static boolean nameExists(MobileDeviceGroup group)
    {
        // Compares by ID so the group's own row is not counted. For example, when group 5 keeps
        // its name this is false, and when group 8 already holds that name it is true.
        for (MobileDeviceGroup other : select(" WHERE mobile_device_group_name=?", group.getName()))
        {
            if (other.getID() != group.getID())
            {
                return true;
            }
        }
        return false;
    }

    /** The smart groups with a criterion on the field whose value is the given one. */
    public static Set<MobileDeviceGroup> getMobileDeviceGroupsWithCriteria(String fieldName, String value)
    {
        // DISTINCT keeps a group with several matching criteria from being read twice. Each ID is
        // then loaded in full by getMobileDeviceGroupByID, so N IDs cost N further selects, each
        // with its own criteria query.
        List<Integer> ids = DataSource.runSelect("SELECT DISTINCT mobile_device_group_id FROM smart_mobile_device_group_criteria WHERE search_field=? AND criteria=?", jamfLog, READ_INTS, fieldName, value);
        // A LinkedHashSet keeps the groups in the order the IDs came back.
        Set<MobileDeviceGroup> groups = new LinkedHashSet<MobileDeviceGroup>();
        for (Integer id : ids == null ? new ArrayList<Integer>() : ids)
        {
            MobileDeviceGroup group = getMobileDeviceGroupByID(id);
            // Skips IDs with no group row and groups that are not smart.
            if (group != null && group.isSmart())
            {
                groups.add(group);
            }
        }
        return groups;
    }

    /** The IDs of the groups the device is a member of. */
    public static Set<Integer> getMobileDeviceGroupIDsByMobileDeviceID(int deviceID)
    {
        List<Integer> ids = DataSource.runSelect("SELECT mobile_device_group_id FROM mobile_device_group_memberships WHERE mobile_device_id=?", jamfLog, READ_INTS, deviceID);
        // Gives a new, changeable set, empty when the select gave null.
        return ids == null ? new HashSet<Integer>() : new HashSet<Integer>(ids);
    }

    /** The IDs of the group's stored members. */
    static Set<Integer> getMemberIDs(int groupID)
    {
        // Reads the stored membership rows. MobileDeviceGroup.readObjectIDs uses it, and so does
        // storeMembers as the before-state for its comparison.
        List<Integer> ids = DataSource.runSelect("SELECT mobile_device_id FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", jamfLog, READ_INTS, groupID);
        return ids == null ? new HashSet<Integer>() : new HashSet<Integer>(ids);
    }

    private static final RsFunction<List<Integer>> READ_INTS = new RsFunction<List<Integer>>()
    {
        @Override
        public List<Integer> apply(ResultSet rs) throws SQLException
        {
            List<Integer> ids = new ArrayList<Integer>();
            while (rs != null && rs.next())
            {
                // Reads the first column by position, so it serves any single-column integer
                // select.
                ids.add(rs.getInt(1));
            }
            return ids;
        }
    };

    /** Reads the group's criteria in priority order; a field not in the inventory list keeps just its name. */
    private static void loadCriteria(final MobileDeviceGroup group)
    {
        ReconFieldHelper.initializeReconFields();
        List<ReconField> criteria = DataSource.runSelect("SELECT search_field, search_type, criteria, criteria_display, and_or, opening_paren, closing_paren, priority FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=? ORDER BY priority", jamfLog, new RsFunction<List<ReconField>>()
        {
            @Override
            public List<ReconField> apply(ResultSet rs) throws SQLException
            {
                List<ReconField> list = new ArrayList<ReconField>();
                while (rs != null && rs.next())
                {
                    // A field that the inventory list knows is looked up by name. Otherwise a bare
                    // ReconField carrying only the stored name takes its place, so the criterion
                    // is still kept.
                    ReconField rf = ReconFieldHelper.getField(rs.getString("search_field"), ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
                    if (rf == null)
                    {
                        rf = new ReconField();
                        rf.setName(rs.getString("search_field"));
                    }
                    rf.setSearchType(rs.getString("search_type"));
                    rf.setCriteria(rs.getString("criteria"));
                    rf.setCriteriaDisplay(rs.getString("criteria_display"));
                    rf.setAndOr(rs.getString("and_or"));
                    // The parentheses are stored as 1 or 0; update writes them back the same way.
                    rf.setOpeningParen(rs.getInt("opening_paren") == 1);
                    rf.setClosingParen(rs.getInt("closing_paren") == 1);
                    // priority becomes the field's index, and update stores getIndex as priority,
                    // so the order survives a save and reload.
                    rf.setIndex(rs.getInt("priority"));
                    list.add(rf);
                }
                return list;
            }
        }, group.getID());
        // A failed or empty read gives an empty criteria list rather than null.
        group.setCriteria(criteria == null ? new ArrayList<ReconField>() : criteria);
    }

    @Override
    public List<MobileDeviceGroup> getSmartMobileDeviceGroups()
    {
        return select(" WHERE is_smart_group=1 ORDER BY mobile_device_group_name");
    }

    @Override
    protected boolean create(final T group)
    {
        // Only name and kind are inserted here. The callback stores the generated key in the group
        // so that update can address the row.
        boolean created = DataSource.runInsert("INSERT INTO mobile_device_groups (mobile_device_group_name, is_smart_group) VALUES (?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                group.setID(id);
                return null;
            }
        }, group.getName(), group.isSmart() ? 1 : 0);
        // update runs only when the insert succeeded and the group's ID is no longer -1. The
        // result is true only when both the insert and the update succeed.
        return created && group.getID() != -1 && update(group);
    }

    /** The group of this helper's kind with this ID, or null. */
    @Override
    @SuppressWarnings("unchecked")
    protected T read(int id)
    {
        MobileDeviceGroup group = getMobileDeviceGroupByID(id);
        // A group of the other kind counts as not found. For example, when the parent object is
        // smart, asking for the ID of a static group gives null, and the reverse.
        return group != null && group.isSmart() == getParentObject().isSmart() ? (T) group : null;
    }

    /**
     * Stores the group row, its wallpaper settings, criteria, site and members. A smart group's
     * members are worked out from its criteria unless they just were; the devices that joined and
     * left are then handed to the group.
     */
    @Override
    protected boolean update(T group)
    {
        // The wallpaper settings are handled before the row update because that update writes
        // settings.getId() into wallpaper_settings_id, or -1 when there are none.
        WallpaperAutomatedManagementSettingsHelper wallpaperHelper = new WallpaperAutomatedManagementSettingsHelper();
        WallpaperAutomatedManagementSettings settings = group.getWallpaperAutomatedManagementSettings();
        if (settings == null)
        {
            wallpaperHelper.deleteForMobileDeviceGroup(group);
        }
        else
        {
            wallpaperHelper.createOrUpdate(settings);
        }
        if (!DataSource.runQuery("UPDATE mobile_device_groups SET mobile_device_group_name=?, is_smart_group=?, notify_on_change=?, wallpaper_settings_id=? WHERE mobile_device_group_id=?", jamfLog,
                group.getName(), group.isSmart() ? 1 : 0, group.isNotifyOnChange() ? 1 : 0, settings == null ? -1 : settings.getId(), group.getID()))
        {
            // Returning here leaves the criteria, site and members untouched, though the wallpaper
            // step above has already run.
            return false;
        }
        // All criteria rows are deleted for every group but re-inserted only for smart groups, so
        // a static group is left with none.
        DataSource.runQuery("DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?", jamfLog, group.getID());
        if (group.isSmart())
        {
            for (ReconField rf : group.getCriteria())
            {
                DataSource.runQuery("INSERT INTO smart_mobile_device_group_criteria (mobile_device_group_id, priority, search_field, search_type, criteria, criteria_display, and_or, opening_paren, closing_paren) VALUES (?,?,?,?,?,?,?,?,?)", jamfLog,
                        group.getID(), rf.getIndex(), rf.getName(), rf.getSearchType(), rf.getCriteria(), rf.getCriteriaDisplay(), rf.getAndOr(), rf.isOpeningParen() ? 1 : 0, rf.isClosingParen() ? 1 : 0);
            }
            // When the members were just worked out and passed in with setObjectIDs(ids, true),
            // this skips doing it again. invalidate makes getMemberships build its SQL from the
            // criteria stored above. On a calculation error getMemberships gives back the current
            // member IDs.
            if (!group.isMembershipCalculated())
            {
                group.invalidate();
                group.setObjectIDs(group.getMemberships(), true);
            }
        }
        // The site is stored for both static and smart groups, before their members.
        SiteHelper.updateSiteForTargetObjectIfAware(group);
        storeMembers(group);
        return true;
    }

    /**
     * Writes only the difference. For example, with stored {1, 2, 3} and group IDs {2, 3, 4}, it
     * inserts 4 and deletes 1, so added is [4] and removed is [1].
     */
    private void storeMembers(T group)
    {
        Set<Integer> stored = getMemberIDs(group.getID());
        List<Integer> added = new ArrayList<Integer>();
        List<Integer> removed = new ArrayList<Integer>();
        for (Integer id : group.getObjectIDs())
        {
            if (!stored.contains(id))
            {
                added.add(id);
                DataSource.runQuery("INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?,?)", jamfLog, group.getID(), id);
            }
        }
        for (Integer id : stored)
        {
            if (!group.getObjectIDs().contains(id))
            {
                removed.add(id);
                DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=? AND mobile_device_id=?", jamfLog, group.getID(), id);
            }
        }
        // Clears the calculated flag with the same IDs, so the next save of a smart group works
        // its members out again.
        group.setObjectIDs(group.getObjectIDs(), false);
        // The group starts background work only when added or removed is not empty.
        group.smartGroupRecalculatedIds(added, removed);
    }

    @Override
    protected boolean delete(T group)
    {
        // Dependent rows (wallpaper settings, memberships, criteria, scope entries, site) go
        // before the group row, which is deleted last. The result reflects only that last delete.
        new WallpaperAutomatedManagementSettingsHelper().deleteForMobileDeviceGroup(group);
        DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", jamfLog, group.getID());
        DataSource.runQuery("DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?", jamfLog, group.getID());
        DeployableObject.deleteObjectFromScope(group);
        SiteHelper.removeSiteForObject(group);
        return DataSource.runQuery("DELETE FROM mobile_device_groups WHERE mobile_device_group_id=?", jamfLog, group.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts groups per kind, labelled Smart or Static by is_smart_group.
        return buildFrequencyDistributionList("SELECT IF(is_smart_group=1, 'Smart', 'Static') AS metricType, COUNT(*) AS cnt FROM mobile_device_groups GROUP BY is_smart_group");
    }
}
