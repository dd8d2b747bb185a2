/*
 * Adds user-specific storage and search to the generic group. It supplies the user-group
 * privileges and names, uses the advanced user search to turn criteria into SQL and members, and
 * falls back to the stored membership table. The subclasses differ only in the smart flag their
 * no-argument constructors set.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.group.Group;
import com.pelreren.jss.objects.users.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A group of users (a row of user_object_groups); its members are kept in
 * user_object_group_memberships.
 */
public abstract class UserGroup extends Group<User>
{
    private static final Logger jamfLog = Logger.getLogger(UserGroup.class);

    protected UserGroup()
    {
        init();
    }

    protected UserGroup(ResultSet rs) throws SQLException
    {
        // this() runs init first, so the privilege names are set before the row's fields are
        // copied. The smart flag then comes from the row, not from the subclass.
        this();
        setID(rs.getInt("user_object_group_id"));
        setName(rs.getString("user_object_group_name"));
        setSmart(rs.getInt("is_smart_group") == 1);
        setNotifyOnChange(rs.getInt("notify_on_change") == 1);
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create User Groups";
        privilegeRead = "Read User Groups";
        privilegeUpdate = "Update User Groups";
        privilegeDelete = "Delete User Groups";
        humanReadableName = "User Group";
        humanReadableNamePlural = "User Groups";
        siteAware = true;
    }

    @Override
    public int getObjectID()
    {
        return 29;
    }

    @Override
    protected String buildSqlText()
    {
        // The user search builds the SQL from the current criteria. Group caches the result in
        // getSqlText until setCriteria or addCriteria clears it.
        return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).buildSql(getCriteria(), null);
    }

    @Override
    protected Collection<Integer> readObjectIDs()
    {
        return UserGroupHelper.getMemberIDs(getID());
    }

    @Override
    public Collection<Integer> getMemberships()
    {
        try
        {
            return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(getSqlText());
        }
        catch (MembershipCalculationException e)
        {
            jamfLog.error("Unable to calculate the members of " + getName(), e);
            // When the search fails, the stored member IDs stand in. isMember then answers from
            // the stored list instead of throwing.
            return getObjectIDs();
        }
    }

    /** Nothing is scoped to user groups here, so a change is only logged. */
    @Override
    public void smartGroupRecalculatedIds(List<Integer> added, List<Integer> removed)
    {
        // An unchanged membership, with both lists empty, logs nothing.
        if (!added.isEmpty() || !removed.isEmpty())
        {
            jamfLog.info("Membership of user group " + getName() + " changed: " + added + " added, " + removed + " removed");
        }
    }
}
