package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user group whose members are chosen by hand.
 */
public class StaticUserGroup extends UserGroup
{
    public StaticUserGroup()
    {
        // A group built here is static. One read from a row takes is_smart_group instead.
        setSmart(false);
    }

    public StaticUserGroup(ResultSet rs) throws SQLException
    {
        super(rs);
    }
}
