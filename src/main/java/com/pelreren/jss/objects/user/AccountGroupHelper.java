package com.pelreren.jss.objects.user;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Looks up account groups (account_groups).
 */
public class AccountGroupHelper
{
    private static final Logger jamfLog = Logger.getLogger(AccountGroupHelper.class);

    /** The account group with this name, with its privileges and members; null when none has it. */
    public static AccountGroup getUserGroupByName(String name)
    {
        Integer id = DataSource.runSelect("SELECT account_group_id FROM account_groups WHERE name=?", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                // Only the first row is used when several groups share the name. A null result set
                // or no row gives null, so no group is read.
                return rs != null && rs.next() ? rs.getInt(1) : null;
            }
        }, name);
        // A group removed between the two selects also gives null, because readAccountGroup finds
        // no row.
        return id == null ? null : AccountHelper.readAccountGroup(id);
    }
}
