/*
 * A singleton that reads one DEP instance's roster classes and the unique identifiers of their
 * members through DataSource. Member lookups run one query per class and role, so a batch method
 * over N classes issues N queries. A null select result becomes an empty collection, so no method
 * here returns null.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads roster classes and the unique identifiers of their students and instructors
 * (roster_class_members).
 */
public class RosterClassRepositoryImpl
{
    private static final Logger jamfLog = Logger.getLogger(RosterClassRepositoryImpl.class);
    private static final RosterClassRepositoryImpl instance = new RosterClassRepositoryImpl();

    private RosterClassRepositoryImpl()
    {
    }

    public static RosterClassRepositoryImpl getInstance()
    {
        return instance;
    }

    /** The classes of the DEP instance's roster, by name. */
    public List<RosterClass> lookupRosterClasses(int depId)
    {
        // Ordering by name and then roster_class_id keeps classes with the same name in a fixed
        // order.
        List<RosterClass> classes = DataSource.runSelect("SELECT * FROM roster_classes WHERE device_enrollment_program_instance_id = ? ORDER BY name, roster_class_id",
                jamfLog, new RsFunction<List<RosterClass>>()
                {
                    @Override
                    public List<RosterClass> apply(ResultSet rs) throws SQLException
                    {
                        List<RosterClass> classes = new ArrayList<RosterClass>();
                        while (rs != null && rs.next())
                        {
                            classes.add(new RosterClass(rs));
                        }
                        return classes;
                    }
                }, depId);
        // Any null result from the select becomes an empty list.
        return classes == null ? new ArrayList<RosterClass>() : classes;
    }

    public Map<String, Set<String>> lookupStudentUniqueIdentifiersForClasses(List<RosterClass> rosterClasses)
    {
        return lookupMembers(rosterClasses, false);
    }

    public Map<String, Set<String>> lookupInstructorUniqueIdentifiersForClasses(List<RosterClass> rosterClasses)
    {
        return lookupMembers(rosterClasses, true);
    }

    public Set<String> lookupStudentUniqueIdentifiersForClass(RosterClass rosterClass)
    {
        return lookupMembers(rosterClass, false);
    }

    public Set<String> lookupInstructorUniqueIdentifiersForClass(RosterClass rosterClass)
    {
        return lookupMembers(rosterClass, true);
    }

    /** A class without a name of its own is called by its course and class number. */
    public static String getNameFromCourseAndClass(RosterCourse rosterCourse, RosterClass rosterClass)
    {
        String number = rosterClass.getClassNumber();
        // Example: course "Biology" with class number "3" gives "Biology 3"; a null or empty
        // number gives "Biology". The class's own name is not read.
        return number == null || number.isEmpty() ? rosterCourse.getName() : rosterCourse.getName() + " " + number;
    }

    /** Class unique identifier to its members; a class without members has no entry. */
    private Map<String, Set<String>> lookupMembers(List<RosterClass> rosterClasses, boolean instructors)
    {
        Map<String, Set<String>> members = new HashMap<String, Set<String>>();
        for (RosterClass rosterClass : rosterClasses)
        {
            Set<String> ids = lookupMembers(rosterClass, instructors);
            // Classes with no members in the requested role are left out, so callers must treat a
            // missing key as an empty set.
            if (!ids.isEmpty())
            {
                members.put(rosterClass.getUniqueIdentifier(), ids);
            }
        }
        return members;
    }

    private Set<String> lookupMembers(RosterClass rosterClass, boolean instructors)
    {
        // Matching on the DEP instance as well as the class identifier keeps rows of another
        // instance's roster out. is_instructor is bound as 1 or 0.
        Set<String> ids = DataSource.runSelect("SELECT user_unique_identifier FROM roster_class_members WHERE device_enrollment_program_instance_id = ? "
                + "AND class_unique_identifier = ? AND is_instructor = ? ORDER BY user_unique_identifier", jamfLog, new RsFunction<Set<String>>()
                {
                    @Override
                    public Set<String> apply(ResultSet rs) throws SQLException
                    {
                        // A LinkedHashSet keeps the identifiers in the query's sorted order and
                        // collapses duplicate rows into one.
                        Set<String> ids = new LinkedHashSet<String>();
                        while (rs != null && rs.next())
                        {
                            // Column 1 is user_unique_identifier, the only column selected.
                            ids.add(rs.getString(1));
                        }
                        return ids;
                    }
                }, rosterClass.getDepId(), rosterClass.getUniqueIdentifier(), instructors ? 1 : 0);
        return ids == null ? new LinkedHashSet<String>() : ids;
    }
}
