package com.pelreren.jss.objects.mobiledevicegroup;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores mobile device groups in mobile_device_groups; is_smart_group tells which kind a row is.
 */
public abstract class MobileDeviceGroupHelper<T extends MobileDeviceGroup> extends CRUDHelper<T> implements IMobileDeviceGroupHelper
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceGroupHelper.class);
    private static final String SELECT = "SELECT mobile_device_group_id, mobile_device_group_name, is_smart_group FROM mobile_device_groups";

    private static final RsFunction<List<MobileDeviceGroup>> READ_GROUPS = new RsFunction<List<MobileDeviceGroup>>()
    {
        @Override
        public List<MobileDeviceGroup> apply(ResultSet rs) throws SQLException
        {
            List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>();
            while (rs != null && rs.next())
            {
                groups.add(rs.getInt("is_smart_group") == 1 ? new SmartMobileDeviceGroup(rs) : new MobileDeviceGroup(rs));
            }
            return groups;
        }
    };

    public MobileDeviceGroupHelper(T object)
    {
        super(object);
    }

    /** All groups by name; empty on a read error. */
    public static List<MobileDeviceGroup> getMobileDeviceGroups()
    {
        List<MobileDeviceGroup> groups = DataSource.runSelect(SELECT + " ORDER BY mobile_device_group_name", jamfLog, READ_GROUPS);
        return groups == null ? new ArrayList<MobileDeviceGroup>() : groups;
    }

    /** The group, or null if there is none with this ID. */
    public static MobileDeviceGroup getMobileDeviceGroupByID(int id)
    {
        List<MobileDeviceGroup> groups = DataSource.runSelect(SELECT + " WHERE mobile_device_group_id=?", jamfLog, READ_GROUPS, id);
        return groups == null || groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public List<MobileDeviceGroup> getSmartMobileDeviceGroups()
    {
        List<MobileDeviceGroup> groups = DataSource.runSelect(SELECT + " WHERE is_smart_group=1 ORDER BY mobile_device_group_name", jamfLog, READ_GROUPS);
        return groups == null ? new ArrayList<MobileDeviceGroup>() : groups;
    }

    @Override
    protected boolean create(final T group)
    {
        boolean created = DataSource.runInsert("INSERT INTO mobile_device_groups (mobile_device_group_name, is_smart_group) VALUES (?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                group.setID(id);
                return null;
            }
        }, group.getName(), group.isSmart() ? 1 : 0);
        if (created && group.isSmart())
        {
            ((SmartMobileDeviceGroup) group).saveCriteria();
            ((SmartMobileDeviceGroup) group).recalculateMembership();
        }
        return created && group.getID() != -1;
    }

    /** The group of this helper's kind with this ID, or null. */
    @Override
    @SuppressWarnings("unchecked")
    protected T read(int id)
    {
        MobileDeviceGroup group = getMobileDeviceGroupByID(id);
        return group != null && group.isSmart() == getParentObject().isSmart() ? (T) group : null;
    }

    @Override
    protected boolean update(T group)
    {
        boolean updated = DataSource.runQuery("UPDATE mobile_device_groups SET mobile_device_group_name=? WHERE mobile_device_group_id=?", jamfLog, group.getName(), group.getID());
        if (updated && group.isSmart())
        {
            ((SmartMobileDeviceGroup) group).recalculateMembership();
        }
        return updated;
    }

    @Override
    protected boolean delete(T group)
    {
        DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", jamfLog, group.getID());
        DataSource.runQuery("DELETE FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?", jamfLog, group.getID());
        DeployableObject.deleteObjectFromScope(group);
        return DataSource.runQuery("DELETE FROM mobile_device_groups WHERE mobile_device_group_id=?", jamfLog, group.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT IF(is_smart_group=1, 'Smart', 'Static') AS metricType, COUNT(*) AS cnt FROM mobile_device_groups GROUP BY is_smart_group");
    }
}
