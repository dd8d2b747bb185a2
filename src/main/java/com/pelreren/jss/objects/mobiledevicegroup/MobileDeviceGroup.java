package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.group.Group;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.AutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A group of mobile devices (a row of mobile_device_groups). Its members are the rows of
 * mobile_device_group_memberships; those of a static group are chosen by hand, those of a smart
 * group follow its criteria (smart_mobile_device_group_criteria).
 */
public class MobileDeviceGroup extends Group<MobileDevice>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceGroup.class);

    private WallpaperAutomatedManagementSettings wallpaperSettings;
    /**
     * True after setObjectIDs(ids, true). The helper's storeMembers clears it, so the next save
     * recalculates.
     */
    private boolean membershipCalculated;

    public MobileDeviceGroup()
    {
        init();
    }

    public MobileDeviceGroup(ResultSet rs) throws SQLException
    {
        // Runs init() first, so the privilege and display names are set before the row values are
        // read.
        this();
        setID(rs.getInt("mobile_device_group_id"));
        setName(rs.getString("mobile_device_group_name"));
        // Only the value 1 counts as true, for both flags.
        setSmart(rs.getInt("is_smart_group") == 1);
        setNotifyOnChange(rs.getInt("notify_on_change") == 1);
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Static Mobile Device Groups";
        privilegeRead = "Read Static Mobile Device Groups";
        privilegeUpdate = "Update Static Mobile Device Groups";
        privilegeDelete = "Delete Static Mobile Device Groups";
        humanReadableName = "Static Mobile Device Group";
        humanReadableNamePlural = "Static Mobile Device Groups";
        apiResourceName = "mobiledevicegroups";
        siteAware = true;
    }

    @Override
    public int getObjectID()
    {
        return 25;
    }

    @Override
    protected Collection<Integer> readObjectIDs()
    {
        return MobileDeviceGroupHelper.getMemberIDs(getID());
    }

    @Override
    protected String buildSqlText()
    {
        // With no device ID, the SQL covers every device.
        return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE).buildSql(getCriteria(), null);
    }

    /** Forgets the SQL text built from the criteria, so the next membership lookup uses the current criteria. */
    public void invalidate()
    {
        invalidateSql();
    }

    @Override
    public Collection<Integer> getMemberships()
    {
        try
        {
            // On failure the stored members are returned, so a failed calculation keeps the group
            // as it is rather than emptying it.
            return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE).lookupMemberships(getSqlText());
        }
        catch (MembershipCalculationException e)
        {
            jamfLog.error("Unable to calculate the members of " + getName(), e);
            return getObjectIDs();
        }
    }

    /** True when the device matches the group's criteria now. */
    boolean matches(MobileDevice device)
    {
        GenericAdvancedSearchHelper search = GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE);
        try
        {
            // The SQL is built from the current criteria and limited to this one device; any row
            // back means a match. The cached getSqlText() is not used.
            return !search.lookupMemberships(search.buildSql(getCriteria(), device.getID())).isEmpty();
        }
        catch (MembershipCalculationException e)
        {
            jamfLog.error("Unable to check device " + device.getID() + " against " + getName(), e);
            // Falls back to whether the device is a stored member.
            return getObjectIDs().contains(device.getID());
        }
    }

    /**
     * Sets the members; calculated tells that they were just worked out from the criteria, so
     * saving the group stores them as they are instead of working them out again.
     */
    public void setObjectIDs(Collection<Integer> ids, boolean calculated)
    {
        setObjectIDs(ids);
        membershipCalculated = calculated;
    }

    boolean isMembershipCalculated()
    {
        return membershipCalculated;
    }

    /** Recalculates in the background what depends on the devices that joined and left. */
    @Override
    public void smartGroupRecalculatedIds(List<Integer> added, List<Integer> removed)
    {
        // Nothing is queued when no device joined or left.
        if (!added.isEmpty() || !removed.isEmpty())
        {
            ThreadPool.submit(new MobileDeviceGroupScopeCalculator(this, added, removed));
        }
    }

    /** Sets the site from a submitted site ID; an unknown or blank one gives no site. */
    public void setSiteForEdit(String siteID)
    {
        // -1 stays when the text is null, blank or not a number, since parseInt throws
        // NumberFormatException for all of these.
        int id = -1;
        try
        {
            id = Integer.parseInt(siteID);
        }
        catch (NumberFormatException e)
        {
            jamfLog.debug("No site chosen: " + siteID);
        }
        setSite(SiteHelper.getSiteByIDNoSite(id));
    }

    public WallpaperAutomatedManagementSettings getWallpaperAutomatedManagementSettings()
    {
        return wallpaperSettings;
    }

    public void setWallpaperAutomatedManagementSettings(WallpaperAutomatedManagementSettings settings)
    {
        this.wallpaperSettings = settings;
    }

    /** The scheduled commands (such as a wallpaper) sent to the members. */
    public List<AutomatedManagementSettings> getAutomatedManagementSettings()
    {
        // A new list on each call; it is empty when there are no wallpaper settings.
        List<AutomatedManagementSettings> settings = new ArrayList<AutomatedManagementSettings>();
        if (wallpaperSettings != null)
        {
            settings.add(wallpaperSettings);
        }
        return settings;
    }

    public boolean isAutomatedManagementEnabled()
    {
        return wallpaperSettings != null;
    }

    /** The smart groups whose criteria name this group. */
    public Collection<MobileDeviceGroup> getChildGroups()
    {
        // Child groups are found by this group's current name in their criteria value.
        return MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria(GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE.getGroupField(), getName());
    }

    /** Logs the membership change of the group. */
    public void notifyMembershipChanged(List<MobileDevice> added, List<MobileDevice> removed)
    {
        if (!added.isEmpty() || !removed.isEmpty())
        {
            jamfLog.info("Membership of mobile device group " + getName() + " changed: " + added.size() + " added, " + removed.size() + " removed");
        }
    }

    /**
     * When the group notifies on change, mails the accounts that have an email address the names
     * of the devices that joined and left.
     */
    public void sendEmailNotification(List<MobileDevice> added, List<MobileDevice> removed)
    {
        // Nothing is sent when notification is off, nothing changed, or no SMTP server is set.
        if (!isNotifyOnChange() || (added.isEmpty() && removed.isEmpty()) || !SMTPServerHelper.isSMTPServerConfigured())
        {
            return;
        }
        SendMail mail = new SendMail();
        for (Account account : AccountHelper.getUsers())
        {
            // Accounts with a null or empty address are skipped.
            if (account.getEmail() != null && !account.getEmail().isEmpty())
            {
                mail.addRecipient(account.getEmail());
            }
        }
        // No mail goes out when no account has an address.
        if (mail.getRecipients().isEmpty())
        {
            return;
        }
        StringBuilder body = new StringBuilder("The membership of the smart mobile device group \"" + getName() + "\" has changed.\n");
        appendDevices(body, "Added", added);
        appendDevices(body, "Removed", removed);
        mail.setSubject("Smart Mobile Device Group Membership Change: " + getName());
        mail.setHtmlEmail(false);
        mail.setBody(body.toString());
        mail.send();
    }

    private static void appendDevices(StringBuilder body, String heading, List<MobileDevice> devices)
    {
        // An empty list adds no heading. Two joined devices give "\nAdded:\n\tA\n\tB\n".
        if (!devices.isEmpty())
        {
            body.append("\n").append(heading).append(":\n");
            for (MobileDevice device : devices)
            {
                body.append("\t").append(device.getName()).append("\n");
            }
        }
    }

    /** Sends the group's wallpaper to the devices that joined it. */
    public void sendWallpaperCommand(List<MobileDevice> added)
    {
        if (wallpaperSettings != null && !added.isEmpty())
        {
            wallpaperSettings.sendCommands(added);
        }
    }

    /** Takes a deleted device out of every group. */
    public static void deleteDeviceMembership(MobileDevice device)
    {
        DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_id=?", jamfLog, device.getID());
    }

    /** Works out again which smart groups the device belongs to. */
    public static void recalculateDeviceMembership(MobileDevice device)
    {
        recalculateDeviceMembership(device, false);
    }

    /**
     * Works out again which smart groups the device belongs to; with onlyDeviceSite only the groups
     * of the device's site are looked at.
     */
    public static void recalculateDeviceMembership(MobileDevice device, boolean onlyDeviceSite)
    {
        List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>();
        // -1 is only a placeholder; it is never compared when onlyDeviceSite is false.
        int deviceSiteID = onlyDeviceSite ? device.getSite().getID() : -1;
        for (MobileDeviceGroup group : new SmartMobileDeviceGroupHelper().getSmartMobileDeviceGroups())
        {
            if (!onlyDeviceSite || group.getSite().getID() == deviceSiteID)
            {
                groups.add(group);
            }
        }
        List<MobileDevice> devices = new ArrayList<MobileDevice>();
        devices.add(device);
        // The calculator receives its own copy of the list.
        MobileDeviceGroupScopeCalculator.recalculateGroups(new ArrayList<MobileDeviceGroup>(groups), devices);
    }

    /**
     * Checks the device against each smart group, storing a join or leave in the membership table
     * and in groupMembership, and then checks it against the groups whose criteria name a group it
     * joined or left.
     */
    public static void recalculateDeviceMembershipRecursively(Collection<MobileDeviceGroup> groups, MobileDevice device, Set<Integer> groupMembership)
    {
        for (MobileDeviceGroup group : groups)
        {
            if (!group.isSmart())
            {
                continue;
            }
            boolean member = group.matches(device);
            // The recursion is only followed when the result differs from groupMembership. A group
            // reached again through a cycle stops once its result agrees.
            if (member == groupMembership.contains(group.getID()))
            {
                continue;
            }
            if (member)
            {
                // The set and table are updated before the children are checked. A child whose
                // criteria name this group then sees the join or leave.
                groupMembership.add(group.getID());
                DataSource.runQuery("INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?,?)", jamfLog, group.getID(), device.getID());
            }
            else
            {
                groupMembership.remove(group.getID());
                DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=? AND mobile_device_id=?", jamfLog, group.getID(), device.getID());
            }
            recalculateDeviceMembershipRecursively(group.getChildGroups(), device, groupMembership);
        }
    }

    /**
     * Collects, over several devices, which devices joined and left each group, so each group is
     * told once.
     */
    public static class GroupMembershipChanges
    {
        private final Map<Integer, List<MobileDevice>> added = new HashMap<Integer, List<MobileDevice>>();
        private final Map<Integer, List<MobileDevice>> removed = new HashMap<Integer, List<MobileDevice>>();

        /**
         * Initial {1,2} and final {2,3} record the device as added to 3 and removed from 1.
         */
        public void calculateChanges(MobileDevice device, Set<Integer> initialMembership, Set<Integer> finalMembership)
        {
            for (Integer groupID : finalMembership)
            {
                if (!initialMembership.contains(groupID))
                {
                    listFor(added, groupID).add(device);
                }
            }
            for (Integer groupID : initialMembership)
            {
                if (!finalMembership.contains(groupID))
                {
                    listFor(removed, groupID).add(device);
                }
            }
        }

        /**
         * Creates and stores the group's list on first use.
         */
        private static List<MobileDevice> listFor(Map<Integer, List<MobileDevice>> map, Integer groupID)
        {
            List<MobileDevice> list = map.get(groupID);
            if (list == null)
            {
                list = new ArrayList<MobileDevice>();
                map.put(groupID, list);
            }
            return list;
        }

        /** Tells each group that changed which devices joined and left it. */
        public void sendNotifications()
        {
            // The union of both key sets, so a group with both joins and leaves is told once.
            Set<Integer> groupIDs = new HashSet<Integer>(added.keySet());
            groupIDs.addAll(removed.keySet());
            for (Integer groupID : groupIDs)
            {
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(groupID);
                // A group that has been deleted since the changes were collected is skipped.
                if (group == null)
                {
                    continue;
                }
                // A side with no changes is passed as an empty list, never null.
                List<MobileDevice> joined = added.containsKey(groupID) ? added.get(groupID) : new ArrayList<MobileDevice>();
                List<MobileDevice> left = removed.containsKey(groupID) ? removed.get(groupID) : new ArrayList<MobileDevice>();
                group.notifyMembershipChanged(joined, left);
                group.sendEmailNotification(joined, left);
                group.sendWallpaperCommand(joined);
            }
        }
    }
}
