package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.site.Site;

import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Imports roster classes as classes of users, and keeps imported classes in step with the roster.
 */
public interface ClassroomImportService
{
    /**
     * Each pair holds the course on the left and the roster class of that course on the right.
     */
    ClassroomImportPreview buildClassroomPreview(Collection<Pair<RosterCourse, RosterClass>> rosterClassPairs, Site site);

    Collection<ClassroomImportInfo> importClassroom(ClassroomImportPreview classroomImportPreview);

    /**
     * Brings an imported class in step with the roster class it came from.
     */
    void updateClassroom(RosterClass rosterClass);
}
