/*
 * Supplies the user-group table and column names to the generic GroupHelper and adds the queries
 * specific to users. These find a group by ID through the matching smart or static helper, read
 * member IDs for UserGroup, list the groups of one kind by name, and check for duplicate names.
 * Each query here shares READ_INTS and checks for a null result: lookups and lists then give an
 * empty answer, getUserGroupById gives null, and nameExists gives false.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.group.GroupHelper;
import com.pelreren.jss.objects.users.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores user groups: user_object_groups, their criteria in smart_user_object_group_criteria and
 * their members in user_object_group_memberships.
 */
public abstract class UserGroupHelper<G extends UserGroup> extends GroupHelper<G, User>
{
    private static final Logger jamfLog = Logger.getLogger(UserGroupHelper.class);

    /**
     * Collects column 1 of each row as an int. It keeps no state, so one shared instance serves
     * every query in this class.
     */
    private static final RsFunction<List<Integer>> READ_INTS = new RsFunction<List<Integer>>()
    {
        @Override
        public List<Integer> apply(ResultSet rs) throws SQLException
        {
            List<Integer> ids = new ArrayList<Integer>();
            while (rs != null && rs.next())
            {
                ids.add(rs.getInt(1));
            }
            return ids;
        }
    };

    protected UserGroupHelper(G group)
    {
        super(group);
    }

    @Override
    public String getGroupTable()
    {
        return "user_object_groups";
    }

    @Override
    public String getMembershipTable()
    {
        return "user_object_group_memberships";
    }

    @Override
    public String getCriteriaTable()
    {
        return "smart_user_object_group_criteria";
    }

    @Override
    public String getIdColumnDescriptor()
    {
        return "user_object";
    }

    /** The stored group with this ID, smart or static, or null. */
    public static UserGroup getUserGroupById(int id)
    {
        // The flag decides which helper reads the group, so the result is a SmartUserGroup or a
        // StaticUserGroup to match the row.
        List<Integer> smart = DataSource.runSelect("SELECT is_smart_group FROM user_object_groups WHERE user_object_group_id=?", jamfLog, READ_INTS, id);
        // A null or empty result, meaning no row for this ID, gives null.
        if (smart == null || smart.isEmpty())
        {
            return null;
        }
        return smart.get(0) == 1 ? new SmartUserGroupHelper().read(id) : new StaticUserGroupHelper().read(id);
    }

    /**
     * Package-private for UserGroup.readObjectIDs. The set drops duplicate rows, and a null result
     * becomes an empty set.
     */
    static Set<Integer> getMemberIDs(int groupID)
    {
        List<Integer> ids = DataSource.runSelect("SELECT user_object_id FROM user_object_group_memberships WHERE user_object_group_id=?", jamfLog, READ_INTS, groupID);
        return ids == null ? new HashSet<Integer>() : new HashSet<Integer>(ids);
    }

    /** The stored groups of this helper's kind. */
    protected List<G> readGroups(boolean smart)
    {
        List<G> groups = new ArrayList<G>();
        List<Integer> ids = DataSource.runSelect("SELECT user_object_group_id FROM user_object_groups WHERE is_smart_group=? ORDER BY user_object_group_name", jamfLog, READ_INTS, smart ? 1 : 0);
        // One query lists the IDs in name order, and each group is then read on its own through
        // read. A group that reads as null is skipped rather than added.
        for (Integer id : ids == null ? new ArrayList<Integer>() : ids)
        {
            G group = read(id);
            if (group != null)
            {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public boolean nameExists(G group)
    {
        // The <> on the ID skips the group itself, so keeping its own name is no clash, and a new
        // group with ID -1 is checked against every stored group. For example, renaming group 5 to
        // the name of group 7 returns [7], so the result is true.
        List<Integer> ids = DataSource.runSelect("SELECT user_object_group_id FROM user_object_groups WHERE user_object_group_name=? AND user_object_group_id<>?", jamfLog, READ_INTS, group.getName(), group.getID());
        return ids != null && !ids.isEmpty();
    }
}
