/*
 * Narrows UserGroupHelper to smart groups: rows flagged is_smart_group = 1 become SmartUserGroup
 * objects, and static groups are never returned.
 */
package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores smart user groups; their members follow their criteria.
 */
public class SmartUserGroupHelper extends UserGroupHelper<SmartUserGroup>
{
    public SmartUserGroupHelper()
    {
        this(new SmartUserGroup());
    }

    public SmartUserGroupHelper(SmartUserGroup group)
    {
        super(group);
    }

    @Override
    public SmartUserGroup construct(ResultSet rs) throws SQLException
    {
        // Any other flag value gives null, so a static row is never turned into a smart group.
        return rs.getInt("is_smart_group") == 1 ? new SmartUserGroup(rs) : null;
    }

    @Override
    public List<SmartUserGroup> getStaticGroups()
    {
        // Always empty; static groups are read through StaticUserGroupHelper.
        return new ArrayList<SmartUserGroup>();
    }

    @Override
    public List<SmartUserGroup> getSmartGroups()
    {
        return readGroups(true);
    }
}
