package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.AutomatedManagementSettings;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A group of mobile devices (a row of mobile_device_groups). Its members are the rows of
 * mobile_device_group_memberships; those of a static group are chosen by hand, those of a smart
 * group follow its criteria.
 */
public class MobileDeviceGroup extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceGroup.class);

    private int id = -1;
    private String name = "";
    private Set<Integer> objectIDs;
    /** The scheduled commands (such as a wallpaper) sent to the members; added by the settings' own helpers. */
    private final List<AutomatedManagementSettings> automatedManagementSettings = new ArrayList<AutomatedManagementSettings>();

    public MobileDeviceGroup()
    {
        init();
    }

    public MobileDeviceGroup(ResultSet rs) throws SQLException
    {
        this();
        id = rs.getInt("mobile_device_group_id");
        name = rs.getString("mobile_device_group_name");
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

    public boolean isSmart()
    {
        return false;
    }

    /** The IDs of the member devices, read on first use. */
    public Set<Integer> getObjectIDs()
    {
        if (objectIDs == null)
        {
            Set<Integer> read = DataSource.runSelect("SELECT mobile_device_id FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", jamfLog, new RsFunction<Set<Integer>>()
            {
                @Override
                public Set<Integer> apply(ResultSet rs) throws SQLException
                {
                    Set<Integer> ids = new HashSet<Integer>();
                    while (rs != null && rs.next())
                    {
                        ids.add(rs.getInt("mobile_device_id"));
                    }
                    return ids;
                }
            }, id);
            objectIDs = read == null ? new HashSet<Integer>() : read;
        }
        return objectIDs;
    }

    public List<AutomatedManagementSettings> getAutomatedManagementSettings()
    {
        return automatedManagementSettings;
    }

    public boolean isAutomatedManagementEnabled()
    {
        return !automatedManagementSettings.isEmpty();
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
        int deviceSiteID = onlyDeviceSite ? device.getSite().getID() : -1;
        for (MobileDeviceGroup group : MobileDeviceGroupHelper.getMobileDeviceGroups())
        {
            if (!group.isSmart() || (onlyDeviceSite && group.getSite().getID() != deviceSiteID))
            {
                continue;
            }
            boolean member = ((SmartMobileDeviceGroup) group).findMatchingDevices(device.getID()).contains(device.getID());
            DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=? AND mobile_device_id=?", jamfLog, group.getID(), device.getID());
            if (member)
            {
                DataSource.runQuery("INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?,?)", jamfLog, group.getID(), device.getID());
            }
        }
    }

    @Override
    public int getObjectID()
    {
        return 25;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Name", name, false);
        writer.addAttribute("Smart", isSmart());
        return writer.toString();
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
}
