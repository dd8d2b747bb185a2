/*
 * Runs the roster import services on rows written straight into the roster tables: one course, two
 * classes, three persons and their memberships, all under a random DEP instance id. It pairs each
 * roster class with its course, builds a preview, marks the one matching person as merged,
 * imports, then edits the roster tables and calls updateClassroom for each class. The preview
 * carries state through every stage. The match chosen in it is what importClassroom acts on, and
 * its infos supply the roster classes used later to look the classrooms up.
 */
package com.pelreren.jss.edu.rosterimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Roster classes are previewed with the users their persons match, imported as two classes
 * (a chosen match is merged into, the others become new users), and an imported class follows the
 * roster when its members or name change.
 */
public class ClassroomImportTest
{
    private static final Logger LOG = Logger.getLogger(ClassroomImportTest.class);

    @Test
    public void previewsImportsAndUpdatesClasses() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
        // A random DEP instance id in 100000..899999. Every roster row uses it, and the tag built
        // from it, so lookupRosterClasses(dep) returns only this run's classes.
        int dep = 100000 + new Random().nextInt(800000);
        String tag = "j49-" + dep;
        User existing = new User();
        // The username equals s1's managed Apple ID below, and s1 is the only person expected to
        // match an existing user.
        existing.setUsername(tag + "-s1@school.example");
        assertTrue(UserHelper.getInstance().create(existing, null));
        DataSource.runQuery("INSERT INTO roster_courses (device_enrollment_program_instance_id, unique_identifier, name) VALUES (?,?,?)", LOG, dep, tag + "-c", "Course " + tag);
        rosterClass(dep, tag + "-a", "Algebra " + tag, "1", tag + "-c");
        // Class b has an empty name, so its classroom is expected to take the course name plus its
        // class number: "Course <tag> 2".
        rosterClass(dep, tag + "-b", "", "2", tag + "-c");
        for (String person : new String[] {"s1", "s2", "t1"})
        {
            DataSource.runQuery("INSERT INTO roster_users (device_enrollment_program_instance_id, unique_identifier, managed_apple_id, first_name, last_name) VALUES (?,?,?,?,?)",
                    LOG, dep, tag + "-" + person, tag + "-" + person + "@school.example", person, "Roster");
        }
        member(dep, tag + "-a", tag + "-s1", 0);
        member(dep, tag + "-a", tag + "-s2", 0);
        // is_instructor 1 makes t1 the instructor; a 0 makes the others students.
        member(dep, tag + "-a", tag + "-t1", 1);
        member(dep, tag + "-b", tag + "-s2", 0);

        List<Pair<RosterCourse, RosterClass>> pairs = new ArrayList<Pair<RosterCourse, RosterClass>>();
        for (RosterClass rosterClass : RosterClassRepositoryImpl.getInstance().lookupRosterClasses(dep))
        {
            // Each class is paired with the course found by the course id stored on the class.
            pairs.add(Pair.of(RosterCourseRepositoryImpl.getInstance().lookupRosterCourseByUniqueId(rosterClass.getCourseUniqueIdentifier()), rosterClass));
        }
        ClassroomImportPreview preview = ClassroomImportServiceImpl.getInstance().buildClassroomPreview(pairs, new Site());
        assertEquals(2, preview.getClassroomImportInfos().size());
        ClassroomImportInfo algebra = info(preview, tag + "-a");
        assertEquals("Algebra " + tag, algebra.getClassroom().getName());
        assertEquals(new HashSet<String>(Arrays.asList(tag + "-s1", tag + "-s2")), algebra.getStudentUniqueIds());
        assertEquals(new HashSet<String>(Arrays.asList(tag + "-t1")), algebra.getInstructorUniqueIds());
        assertEquals("Course " + tag + " 2", info(preview, tag + "-b").getClassroom().getName());
        // One match per distinct roster person, s1, s2 and t1, even though s2 belongs to both
        // classes.
        assertEquals(3, preview.getUserImportPreview().getMatches().size());
        for (RosterUserMatch match : preview.getUserImportPreview().getMatches())
        {
            if (match.getRosterUser().getUniqueIdentifier().equals(tag + "-s1"))
            {
                assertEquals(existing.getID(), match.getMatchedUser().getID());
                // Putting the pair into getUsersMatched chooses the merge; persons left out of it
                // become new users on import.
                preview.getUserImportPreview().getUsersMatched().put(match.getRosterUser(), match.getMatchedUser());
            }
            else
            {
                assertNull(match.getMatchedUser());
            }
        }

        ClassroomImportServiceImpl.getInstance().importClassroom(preview);
        // The import records on the preview how many classrooms it created.
        assertEquals(2, preview.getClassroomsImported());
        RosterClass algebraClass = algebra.getRosterClass();
        Classroom imported = ClassroomHelper.getInstance().selectClassroomForRosterClass(algebraClass);
        // The two students are the merged existing user and a new user created for s2.
        assertEquals(2, imported.getStudentJssUserIds().size());
        assertTrue(imported.getStudentJssUserIds().contains(existing.getID()));
        assertEquals(1, imported.getInstructorJssUserIds().size());
        // The merged user takes the roster's first and last name as its realname.
        assertEquals("s1 Roster", UserHelper.getInstance().read(existing.getID(), null).getRealname());

        // The roster drops s2 from algebra and names the second class.
        DataSource.runQuery("DELETE FROM roster_class_members WHERE class_unique_identifier = ? AND user_unique_identifier = ?", LOG, tag + "-a", tag + "-s2");
        DataSource.runQuery("UPDATE roster_classes SET name = ? WHERE unique_identifier = ?", LOG, "Biology " + tag, tag + "-b");
        // Each roster class is read fresh from the table, so updateClassroom sees the dropped
        // member and the new name.
        for (RosterClass rosterClass : RosterClassRepositoryImpl.getInstance().lookupRosterClasses(dep))
        {
            ClassroomImportServiceImpl.getInstance().updateClassroom(rosterClass);
        }
        Classroom updated = ClassroomHelper.getInstance().selectClassroomForRosterClass(algebraClass);
        // Only the merged user remains a student, and the instructor count is unchanged.
        assertEquals(new HashSet<Integer>(Arrays.asList(existing.getID())), updated.getStudentJssUserIds());
        assertEquals(1, updated.getInstructorJssUserIds().size());
        assertEquals("Biology " + tag, ClassroomHelper.getInstance().selectClassroomForRosterClass(info(preview, tag + "-b").getRosterClass()).getName());
    }

    /**
     * Returns the preview's info for one roster class id, or null when none has it.
     */
    private static ClassroomImportInfo info(ClassroomImportPreview preview, String uniqueId)
    {
        for (ClassroomImportInfo info : preview.getClassroomImportInfos())
        {
            if (info.getRosterClass().getUniqueIdentifier().equals(uniqueId))
            {
                return info;
            }
        }
        return null;
    }

    private static void rosterClass(int dep, String uniqueId, String name, String number, String course)
    {
        DataSource.runQuery("INSERT INTO roster_classes (device_enrollment_program_instance_id, unique_identifier, name, class_number, course_unique_identifier) VALUES (?,?,?,?,?)",
                LOG, dep, uniqueId, name, number, course);
    }

    private static void member(int dep, String classId, String personId, int instructor)
    {
        DataSource.runQuery("INSERT INTO roster_class_members (device_enrollment_program_instance_id, class_unique_identifier, user_unique_identifier, is_instructor) VALUES (?,?,?,?)",
                LOG, dep, classId, personId, instructor);
    }
}
