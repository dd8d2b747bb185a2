package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user group whose members are the users matching its criteria.
 */
public class SmartUserGroup extends UserGroup
{
    public SmartUserGroup()
    {
        // A group built here is smart. One read from a row takes is_smart_group instead.
        setSmart(true);
    }

    public SmartUserGroup(ResultSet rs) throws SQLException
    {
        super(rs);
    }
}
