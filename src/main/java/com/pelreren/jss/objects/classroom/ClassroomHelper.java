/*
 * A singleton that holds every class in a map loaded in two passes, first classes and then
 * memberships, and swapped in whole, so lookups scan one consistent snapshot. Writes go through
 * CRUDHelper's create, update and delete. saveMembers rewrites classroom_users after each
 * successful create or update. The constructor registers the helper in the CRUDHelper cache and
 * loads right away, so the database is read as soon as the class is initialized.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Stores classes in classrooms and their members in classroom_users, and holds all classes in
 * memory; refresh() reloads them.
 */
public class ClassroomHelper extends CRUDHelper<Classroom>
{
    private static final Logger jamfLog = Logger.getLogger(ClassroomHelper.class);
    private static final ClassroomHelper instance = new ClassroomHelper();

    /**
     * Starts as an empty map, so lookups made before a successful refresh find nothing instead of
     * failing on null. The map is replaced whole on refresh and never changed in place.
     */
    private volatile Map<Integer, Classroom> classrooms = Collections.emptyMap();

    private ClassroomHelper()
    {
        super(new Classroom());
        addCRUDHelperToCache(this);
        // Loads during construction, while the static instance is being created, so getInstance()
        // never hands out an unloaded helper.
        refresh();
    }

    public static ClassroomHelper getInstance()
    {
        return instance;
    }

    @Override
    public void refresh()
    {
        final Map<Integer, Classroom> loaded = DataSource.runSelect("SELECT classroom_id, name, roster_class_id FROM classrooms ORDER BY name", jamfLog,
                new RsFunction<Map<Integer, Classroom>>()
                {
                    @Override
                    public Map<Integer, Classroom> apply(ResultSet rs) throws SQLException
                    {
                        // A LinkedHashMap keeps the query's name order, so getClassrooms lists
                        // classes sorted by name.
                        Map<Integer, Classroom> read = new LinkedHashMap<Integer, Classroom>();
                        while (rs != null && rs.next())
                        {
                            Classroom classroom = new Classroom();
                            classroom.setID(rs.getInt("classroom_id"));
                            classroom.setName(rs.getString("name"));
                            classroom.setRosterClassId(rs.getInt("roster_class_id"));
                            read.put(classroom.getID(), classroom);
                        }
                        return read;
                    }
                });
        // When the class select yields null, the previous map stays in use and the superclass
        // refresh is skipped.
        if (loaded == null)
        {
            return;
        }
        DataSource.runSelect("SELECT classroom_id, user_object_id, is_instructor FROM classroom_users", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                while (rs != null && rs.next())
                {
                    // Membership rows whose classroom_id is not among the loaded classes are
                    // ignored.
                    Classroom classroom = loaded.get(rs.getInt("classroom_id"));
                    // Example: a row (5, 42, true) adds user 42 to class 5's instructors, and the
                    // same row with false adds 42 to its students.
                    if (classroom != null && rs.getBoolean("is_instructor"))
                    {
                        classroom.addUserIdToInstructors(rs.getInt("user_object_id"));
                    }
                    else if (classroom != null)
                    {
                        classroom.addUserIdToStudents(rs.getInt("user_object_id"));
                    }
                }
                return null;
            }
        });
        // Published only after both passes, so no reader sees a class whose members are half
        // loaded.
        classrooms = loaded;
        super.refresh();
    }

    public List<Classroom> getClassrooms()
    {
        // A copy, so callers cannot change the map, though the Classroom objects in it are shared.
        return new ArrayList<Classroom>(classrooms.values());
    }

    /** The class imported from the roster class, or null. */
    public Classroom selectClassroomForRosterClass(RosterClass rosterClass)
    {
        for (Classroom classroom : classrooms.values())
        {
            // Returns the first match in name order; classes created by hand keep roster class ID
            // -1.
            if (classroom.getRosterClassId() == rosterClass.getId())
            {
                return classroom;
            }
        }
        return null;
    }

    /** The classes the user is a student or an instructor of. */
    public List<Classroom> getClassroomsForUser(int userId)
    {
        List<Classroom> found = new ArrayList<Classroom>();
        for (Classroom classroom : classrooms.values())
        {
            if (classroom.getStudentJssUserIds().contains(userId) || classroom.getInstructorJssUserIds().contains(userId))
            {
                found.add(classroom);
            }
        }
        return found;
    }

    /** Creates or updates the class without the refresh a save does; a user needs the privilege. */
    boolean saveNoRefresh(Classroom classroom, Account user)
    {
        // ID -1 marks an unsaved class and picks create and its privilege; any other ID picks
        // update.
        String privilege = classroom.getID() == -1 ? classroom.getPrivilegeCreate() : classroom.getPrivilegeUpdate();
        // A null user skips the privilege check.
        if (user != null && !user.isPrivileged(privilege))
        {
            return false;
        }
        return classroom.getID() == -1 ? create(classroom) : update(classroom);
    }

    @Override
    protected boolean create(final Classroom classroom)
    {
        // The callback sets the new ID. The && chain then writes members only if the insert
        // succeeded and the ID is no longer -1, so no member rows are stored under -1.
        return DataSource.runInsert("INSERT INTO classrooms (name, roster_class_id) VALUES (?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                classroom.setID(id);
                return null;
            }
        }, classroom.getName(), classroom.getRosterClassId()) && classroom.getID() != -1 && saveMembers(classroom);
    }

    @Override
    protected Classroom read(int id)
    {
        // Read from memory, so a class saved without a refresh is not found here until the next
        // refresh.
        return classrooms.get(id);
    }

    @Override
    protected boolean update(Classroom classroom)
    {
        return DataSource.runQuery("UPDATE classrooms SET name = ?, roster_class_id = ? WHERE classroom_id = ?", jamfLog,
                classroom.getName(), classroom.getRosterClassId(), classroom.getID()) && saveMembers(classroom);
    }

    @Override
    protected boolean delete(Classroom classroom)
    {
        // Member rows are removed before the class row; if that first delete fails, the class row
        // is left in place.
        return DataSource.runQuery("DELETE FROM classroom_users WHERE classroom_id = ?", jamfLog, classroom.getID())
                && DataSource.runQuery("DELETE FROM classrooms WHERE classroom_id = ?", jamfLog, classroom.getID());
    }

    private boolean saveMembers(Classroom classroom)
    {
        // Delete, then reinsert: the stored members become exactly the object's two sets. With &=
        // every insert is still tried after a failure; for example, three students with one failed
        // insert store two rows and return false.
        boolean saved = DataSource.runQuery("DELETE FROM classroom_users WHERE classroom_id = ?", jamfLog, classroom.getID());
        for (Integer userId : classroom.getStudentJssUserIds())
        {
            saved &= DataSource.runQuery("INSERT INTO classroom_users (classroom_id, user_object_id, is_instructor) VALUES (?,?,0)", jamfLog, classroom.getID(), userId);
        }
        for (Integer userId : classroom.getInstructorJssUserIds())
        {
            saved &= DataSource.runQuery("INSERT INTO classroom_users (classroom_id, user_object_id, is_instructor) VALUES (?,?,1)", jamfLog, classroom.getID(), userId);
        }
        return saved;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts classes by origin: roster class ID -1 counts as Created, any other as Imported.
        return buildFrequencyDistributionList("SELECT IF(roster_class_id = -1, 'Created', 'Imported') AS metricType, COUNT(*) AS cnt FROM classrooms GROUP BY metricType");
    }
}
