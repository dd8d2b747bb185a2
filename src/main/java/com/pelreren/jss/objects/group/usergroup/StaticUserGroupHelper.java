/*
 * The static counterpart of SmartUserGroupHelper: rows whose is_smart_group is not 1 become
 * StaticUserGroup objects, and smart groups are never returned.
 */
package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores static user groups; their members are chosen by hand.
 */
public class StaticUserGroupHelper extends UserGroupHelper<StaticUserGroup>
{
    public StaticUserGroupHelper()
    {
        this(new StaticUserGroup());
    }

    public StaticUserGroupHelper(StaticUserGroup group)
    {
        super(group);
    }

    @Override
    public StaticUserGroup construct(ResultSet rs) throws SQLException
    {
        // Only 1 counts as smart; any other value, including 0, gives a static group.
        return rs.getInt("is_smart_group") == 1 ? null : new StaticUserGroup(rs);
    }

    @Override
    public List<StaticUserGroup> getStaticGroups()
    {
        return readGroups(false);
    }

    @Override
    public List<StaticUserGroup> getSmartGroups()
    {
        // Always empty; smart groups come from SmartUserGroupHelper.
        return new ArrayList<StaticUserGroup>();
    }
}
