/*
 * Looks up roster persons in roster_users by class membership, by unique identifier within a DEP
 * instance, or by linked user, and records that link. Every query uses the same READER. nonNull
 * turns a null runSelect result into an empty list, so the list lookups never return null. The
 * single instance comes from getInstance, because the constructor is private.
 */
package com.pelreren.jss.objects.users.roster;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads roster persons; a class's students and instructors are its rows in roster_class_members.
 */
public class RosterUserRepositoryImpl
{
    private static final Logger jamfLog = Logger.getLogger(RosterUserRepositoryImpl.class);
    private static final RosterUserRepositoryImpl instance = new RosterUserRepositoryImpl();

    /**
     * Joining on both the unique identifier and the DEP instance stops a person in one instance
     * from matching a class member of another. The is_instructor parameter picks instructors (1)
     * or students (0), and results are ordered by roster_user_id.
     */
    private static final String MEMBERS_SQL = "SELECT u.* FROM roster_users u JOIN roster_class_members m "
            + "ON m.user_unique_identifier = u.unique_identifier AND m.device_enrollment_program_instance_id = u.device_enrollment_program_instance_id "
            + "WHERE m.class_unique_identifier = ? AND m.is_instructor = ? ORDER BY u.roster_user_id";

    private static final RsFunction<List<RosterUser>> READER = new RsFunction<List<RosterUser>>()
    {
        @Override
        public List<RosterUser> apply(ResultSet rs) throws SQLException
        {
            List<RosterUser> users = new ArrayList<RosterUser>();
            while (rs != null && rs.next())
            {
                users.add(new RosterUser(rs));
            }
            return users;
        }
    };

    private RosterUserRepositoryImpl()
    {
    }

    public static RosterUserRepositoryImpl getInstance()
    {
        return instance;
    }

    public List<RosterUser> lookupRosterUserInstructorsByRosterClassUniqueId(String classUniqueId)
    {
        return nonNull(DataSource.runSelect(MEMBERS_SQL, jamfLog, READER, classUniqueId, 1));
    }

    public List<RosterUser> lookupRosterUserStudentsByRosterClassUniqueId(String classUniqueId)
    {
        return nonNull(DataSource.runSelect(MEMBERS_SQL, jamfLog, READER, classUniqueId, 0));
    }

    /** The persons of the DEP instance's roster with these unique identifiers. */
    public List<RosterUser> lookupRosterUsersByUniqueIds(int depId, Collection<String> uniqueIds)
    {
        List<RosterUser> users = new ArrayList<RosterUser>();
        // One query runs per identifier, and results are appended in the collection's order. An
        // identifier given twice yields its person twice, and an empty collection returns an empty
        // list without running a query.
        for (String uniqueId : uniqueIds)
        {
            users.addAll(nonNull(DataSource.runSelect("SELECT * FROM roster_users WHERE device_enrollment_program_instance_id = ? AND unique_identifier = ?",
                    jamfLog, READER, depId, uniqueId)));
        }
        return users;
    }

    /** The person imported as this user, or null. */
    public RosterUser lookupRosterUserByUserObjectId(int userObjectId)
    {
        List<RosterUser> users = nonNull(DataSource.runSelect("SELECT * FROM roster_users WHERE user_object_id = ? ORDER BY roster_user_id", jamfLog, READER, userObjectId));
        // When several persons are linked to the same user, the one with the lowest roster_user_id
        // is returned.
        return users.isEmpty() ? null : users.get(0);
    }

    /** Records the user the person was imported as. */
    public boolean updateUserObjectId(RosterUser rosterUser, int userObjectId)
    {
        // Matches on roster_user_id only. The RosterUser passed in keeps its old userObjectId,
        // because its fields are final.
        return DataSource.runQuery("UPDATE roster_users SET user_object_id = ? WHERE roster_user_id = ?", jamfLog, userObjectId, rosterUser.getId());
    }

    private static List<RosterUser> nonNull(List<RosterUser> users)
    {
        return users == null ? new ArrayList<RosterUser>() : users;
    }
}
