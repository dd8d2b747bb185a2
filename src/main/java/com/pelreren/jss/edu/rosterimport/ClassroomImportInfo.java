package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterCourse;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One class of an import: the class to save, the roster class it comes from and the unique
 * identifiers of the roster persons who are its students and instructors.
 */
public class ClassroomImportInfo
{
    /**
     * Fixed at construction, unlike the roster course.
     */
    private final Classroom classroom;
    private final RosterClass rosterClass;
    /**
     * Insertion-ordered sets: a person listed twice counts once, and members keep the order they
     * were added in.
     */
    private final Set<String> studentUniqueIds = new LinkedHashSet<String>();
    private final Set<String> instructorUniqueIds = new LinkedHashSet<String>();
    /**
     * Set after construction and null until then.
     */
    private RosterCourse rosterCourse;

    public ClassroomImportInfo(Classroom classroom, RosterClass rosterClass)
    {
        this.classroom = classroom;
        this.rosterClass = rosterClass;
    }

    public Classroom getClassroom()
    {
        return classroom;
    }

    public RosterClass getRosterClass()
    {
        return rosterClass;
    }

    public Set<String> getStudentUniqueIds()
    {
        return studentUniqueIds;
    }

    public Set<String> getInstructorUniqueIds()
    {
        return instructorUniqueIds;
    }

    public void setRosterCourse(RosterCourse rosterCourse)
    {
        this.rosterCourse = rosterCourse;
    }
}
