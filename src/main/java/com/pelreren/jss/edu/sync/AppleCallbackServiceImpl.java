/*
 * Writes the roster pages of one sync into the roster tables and, once the sync is complete,
 * removes what it did not bring. Each save method upserts its records for this DEP instance and
 * records their identifiers in the shared AppleDataMap. executeDeletes then compares those
 * identifiers against the tables, so it must run after every page has been saved, on the same
 * AppleDataMap. Finally it asks the import service to refresh each classroom made from a roster
 * class. Where a classroom's name or members change, it has the education profile monitor evaluate
 * the affected users' devices.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.rosterimport.ClassroomImportServiceImpl;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

/**
 * Stores the roster of one DEP instance's Apple School Manager organization: persons in
 * roster_users, classes in roster_classes with their members in roster_class_members, courses in
 * roster_courses and locations in roster_locations, each keyed by its unique identifier. A record
 * seen again is updated in place, so its ID (and the user a person was imported as) stays.
 */
public class AppleCallbackServiceImpl implements AppleCallbackService
{
    private static final Logger jamfLog = Logger.getLogger(AppleCallbackServiceImpl.class);
    private static final String DEP = "device_enrollment_program_instance_id";

    /**
     * Collects the identifiers each save call received; executeDeletes reads them back to find the
     * stale rows.
     */
    private final AppleDataMap appleDataMap;
    /**
     * Scopes every insert, select and delete, so syncs of different DEP instances leave each
     * other's rows alone.
     */
    private final int depId;
    private final EducationProfileMonitor educationProfileMonitor;

    public AppleCallbackServiceImpl(AppleDataMap appleDataMap, int depId, EducationProfileMonitor educationProfileMonitor)
    {
        this.appleDataMap = appleDataMap;
        this.depId = depId;
        this.educationProfileMonitor = educationProfileMonitor;
    }

    @Override
    public void savePersons(List<JsonObject> persons) throws SQLException
    {
        for (JsonObject person : persons)
        {
            String uniqueId = text(person, "unique_identifier");
            // The DEP column and the unique identifier are only inserted, never updated; a missing
            // identifier is stored as an empty string by text().
            execute("INSERT INTO roster_users (" + DEP + ", unique_identifier, managed_apple_id, first_name, last_name, email) VALUES (?,?,?,?,?,?) "
                    + "ON DUPLICATE KEY UPDATE managed_apple_id = VALUES(managed_apple_id), first_name = VALUES(first_name), last_name = VALUES(last_name), email = VALUES(email)",
                    depId, uniqueId, text(person, "managed_apple_id"), text(person, "first_name"), text(person, "last_name"), text(person, "email"));
            appleDataMap.addReceived("persons", uniqueId);
        }
    }

    @Override
    public void saveClasses(List<JsonObject> classes) throws SQLException
    {
        for (JsonObject rosterClass : classes)
        {
            String uniqueId = text(rosterClass, "unique_identifier");
            execute("INSERT INTO roster_classes (" + DEP + ", unique_identifier, name, class_number, course_unique_identifier, location_unique_identifier) VALUES (?,?,?,?,?,?) "
                    + "ON DUPLICATE KEY UPDATE name = VALUES(name), class_number = VALUES(class_number), course_unique_identifier = VALUES(course_unique_identifier), "
                    + "location_unique_identifier = VALUES(location_unique_identifier)",
                    depId, uniqueId, text(rosterClass, "name"), text(rosterClass, "class_number"), text(rosterClass, "course_unique_identifier"),
                    text(rosterClass, "location_unique_identifier"));
            // Members are replaced rather than merged: the class's old member rows go before this
            // page's lists are inserted, so someone dropped from the class does not linger.
            execute("DELETE FROM roster_class_members WHERE " + DEP + " = ? AND class_unique_identifier = ?", depId, uniqueId);
            // Students are stored with is_instructor 0 and instructors with 1.
            saveMembers(uniqueId, rosterClass, "student_unique_identifiers", 0);
            saveMembers(uniqueId, rosterClass, "instructor_unique_identifiers", 1);
            appleDataMap.addReceived("classes", uniqueId);
        }
    }

    @Override
    public void saveCourses(List<JsonObject> courses) throws SQLException
    {
        for (JsonObject course : courses)
        {
            String uniqueId = text(course, "unique_identifier");
            execute("INSERT INTO roster_courses (" + DEP + ", unique_identifier, name, course_number) VALUES (?,?,?,?) "
                    + "ON DUPLICATE KEY UPDATE name = VALUES(name), course_number = VALUES(course_number)",
                    depId, uniqueId, text(course, "name"), text(course, "course_number"));
            appleDataMap.addReceived("courses", uniqueId);
        }
    }

    @Override
    public void saveLocations(List<JsonObject> locations) throws SQLException
    {
        for (JsonObject location : locations)
        {
            String uniqueId = text(location, "unique_identifier");
            execute("INSERT INTO roster_locations (" + DEP + ", unique_identifier, name) VALUES (?,?,?) ON DUPLICATE KEY UPDATE name = VALUES(name)",
                    depId, uniqueId, text(location, "name"));
            appleDataMap.addReceived("locations", uniqueId);
        }
    }

    /**
     * Deletes what this sync did not bring, then brings the classes imported from roster classes
     * up to date; the devices of the members of a class that changed are evaluated again for
     * their education profile.
     */
    @Override
    public void executeDeletes()
    {
        try
        {
            // Classes go first because their identifiers are needed to delete the member rows of
            // removed classes.
            for (String staleClass : deleteStale("roster_classes", "classes"))
            {
                execute("DELETE FROM roster_class_members WHERE " + DEP + " = ? AND class_unique_identifier = ?", depId, staleClass);
            }
            deleteStale("roster_users", "persons");
            deleteStale("roster_courses", "courses");
            deleteStale("roster_locations", "locations");
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to delete the roster records the sync did not bring", e);
        }
        // Runs for every roster class of this DEP instance, not only those this sync changed.
        for (RosterClass rosterClass : RosterClassRepositoryImpl.getInstance().lookupRosterClasses(depId))
        {
            updateClassroom(rosterClass);
        }
    }

    private void updateClassroom(RosterClass rosterClass)
    {
        // A roster class that no classroom was imported from is skipped.
        Classroom before = ClassroomHelper.getInstance().selectClassroomForRosterClass(rosterClass);
        if (before == null)
        {
            return;
        }
        String name = before.getName();
        Set<Integer> members = getMembers(before);
        ClassroomImportServiceImpl.getInstance().updateClassroom(rosterClass);
        Classroom after = ClassroomHelper.getInstance().selectClassroomForRosterClass(rosterClass);
        // Compares by name and by the set of student and instructor IDs, so the order of the IDs
        // does not matter.
        if (after != null && (!name.equals(after.getName()) || !members.equals(getMembers(after))))
        {
            // The union covers both those removed and those added: members {1,2} before and {2,3}
            // after update the devices of 1, 2 and 3.
            members.addAll(getMembers(after));
            educationProfileMonitor.updateDevicesOfUsers(members);
        }
    }

    private static Set<Integer> getMembers(Classroom classroom)
    {
        // Builds a new set, so the caller may add to it without altering the classroom's lists.
        Set<Integer> members = new HashSet<Integer>(classroom.getStudentJssUserIds());
        members.addAll(classroom.getInstructorJssUserIds());
        return members;
    }

    private void saveMembers(String classUniqueId, JsonObject rosterClass, String key, int instructor) throws SQLException
    {
        // A missing key or a non-array value inserts nothing for that role, leaving the class with
        // no members of it, since those rows were already deleted.
        if (rosterClass.has(key) && rosterClass.get(key).isJsonArray())
        {
            for (JsonElement member : rosterClass.getAsJsonArray(key))
            {
                execute("INSERT INTO roster_class_members (" + DEP + ", class_unique_identifier, user_unique_identifier, is_instructor) VALUES (?,?,?,?)",
                        depId, classUniqueId, member.getAsString(), instructor);
            }
        }
    }

    /** Deletes the table's records of this DEP instance that the list did not bring; returns their identifiers. */
    private List<String> deleteStale(String table, String list) throws SQLException
    {
        Set<String> received = appleDataMap.getReceived(list);
        List<String> stale = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT unique_identifier FROM " + table + " WHERE " + DEP + " = ?");
            ps.setInt(1, depId);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                if (!received.contains(rs.getString(1)))
                {
                    // Every identifier of this instance that the sync did not record is stale; if
                    // nothing was recorded for the list, all of this instance's rows in the table
                    // qualify.
                    stale.add(rs.getString(1));
                }
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Deletes run after the result set is closed, one statement per identifier.
        for (String uniqueId : stale)
        {
            execute("DELETE FROM " + table + " WHERE " + DEP + " = ? AND unique_identifier = ?", depId, uniqueId);
        }
        return stale;
    }

    private static void execute(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = DataSource.prepareStatementForExecute(sql);
        try
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameters are 1-based, hence i + 1; setObject picks the SQL type from each
                // value's Java type.
                ps.setObject(i + 1, params[i]);
            }
            DataSource.execute(ps);
        }
        finally
        {
            // The statement is closed even when the execute throws.
            DataSource.closeStatement(ps);
        }
    }

    private static String text(JsonObject object, String key)
    {
        JsonElement value = object.get(key);
        // A missing key or a JSON null becomes an empty string; other values go through
        // getAsString.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
