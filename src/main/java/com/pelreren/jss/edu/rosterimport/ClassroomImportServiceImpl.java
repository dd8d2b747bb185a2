/*
 * Builds classroom import previews from roster classes and their courses, then saves them as
 * classrooms with resolved student and instructor ids. buildClassroomPreview fetches member unique
 * ids for all classes in one batch and attaches a user preview. importClassroom must create or
 * update users first, because saveClassroom maps unique ids to the returned user ids.
 * updateClassroom compares an existing classroom's member ids with the roster. If they differ, it
 * rebuilds the classroom through the same preview-and-import path; otherwise it only syncs the
 * name. The service is a singleton built in the private constructor.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class ClassroomImportServiceImpl implements ClassroomImportService {

    private static final Logger jamfLog = Logger.getLogger(ClassroomImportServiceImpl.class);

    private static ClassroomImportService INSTANCE = new ClassroomImportServiceImpl();

    public static final ClassroomImportService getInstance(){
        return INSTANCE;
    }

    private ClassroomImportServiceImpl(){

    }


    @Override
    public ClassroomImportPreview buildClassroomPreview(Collection<Pair<RosterCourse, RosterClass>> rosterClassPairs, Site site) {

        ClassroomImportPreview classroomImportPreview = new ClassroomImportPreview();

        // TODO refactor the interface to this Pair. It is used for UI ordering.
        List<RosterClass> rosterClasses = new ArrayList<RosterClass>(rosterClassPairs.size());
        for(Pair<RosterCourse, RosterClass> rosterClassPair : rosterClassPairs){
            rosterClasses.add(rosterClassPair.getRight());
        }

        // Overwritten on each pass, so the user preview gets the last pair's depId, or 0 when no
        // pairs are given.
        int depId = 0;

        // Two batch lookups keyed by class unique identifier; a class missing from a map simply
        // gets no students or instructors.
        Map<String, Set<String>> rosterClassUniqueIdsToStudentUniqueIds =
                RosterClassRepositoryImpl.getInstance().lookupStudentUniqueIdentifiersForClasses(rosterClasses);
        Map<String, Set<String>> rosterClassUniqueIdsToInstructorUniqueIds =
                RosterClassRepositoryImpl.getInstance().lookupInstructorUniqueIdentifiersForClasses(rosterClasses);

        for(Pair<RosterCourse, RosterClass> rosterClassPair : rosterClassPairs){
            RosterClass rosterClass = rosterClassPair.getRight();
            RosterCourse rosterCourse = rosterClassPair.getLeft();
            depId = rosterClass.getDepId();

            Classroom classroom = new Classroom();
            classroom.setName(getNameForRosterClass(rosterClass));
            classroom.setRosterClassId(rosterClass.getId());
            // The site is set on every classroom in the preview; importClassroom later reloads it
            // by id before saving.
            classroom.setSiteForEdit(site);

            ClassroomImportInfo classroomImportInfo = new ClassroomImportInfo(classroom,rosterClass);

            if(rosterClassUniqueIdsToStudentUniqueIds.containsKey(rosterClass.getUniqueIdentifier())){
                classroomImportInfo.getStudentUniqueIds().addAll(rosterClassUniqueIdsToStudentUniqueIds.get(rosterClass.getUniqueIdentifier()));
            }
            if(rosterClassUniqueIdsToInstructorUniqueIds.containsKey(rosterClass.getUniqueIdentifier())){
                classroomImportInfo.getInstructorUniqueIds().addAll(rosterClassUniqueIdsToInstructorUniqueIds.get(rosterClass.getUniqueIdentifier()));
            }

            classroomImportInfo.setRosterCourse(rosterCourse);

            classroomImportPreview.getClassroomImportInfos().add(classroomImportInfo);
        }

        classroomImportPreview.setUserImportPreview(
                UserImportServiceImpl.getInstance().buildUserPreview(rosterClasses, site, depId));

        return classroomImportPreview;
    }

    private ClassroomImportPreview saveClassroom(ClassroomImportPreview classroomImportPreview, final Map<String, Integer> users){
        // The counter is reset and then raised once per saved classroom. If a save throws part way
        // through, it shows how many classrooms were saved before the failure.
        classroomImportPreview.setClassroomsImported(0);
        try {
            for (ClassroomImportInfo info : classroomImportPreview.getClassroomImportInfos()) {

                for (String studentId : info.getStudentUniqueIds()) {
                    // Ids with no entry in the users map are logged and skipped, so the classroom
                    // is still saved without that member.
                    if (users.containsKey(studentId)) {
                        info.getClassroom().addUserIdToStudents(users.get(studentId));
                    } else {
                        jamfLog.warn(String.format("Invalid student reference [%s] for class id [%s]",
                                studentId, info.getRosterClass().getUniqueIdentifier()));
                    }
                }
                for (String instructorId : info.getInstructorUniqueIds()) {
                    if (users.containsKey(instructorId)) {
                        info.getClassroom().addUserIdToInstructors(users.get(instructorId));
                    } else {
                        jamfLog.warn(String.format("Invalid instructor reference [%s] for class id [%s]",
                                instructorId, info.getRosterClass().getUniqueIdentifier()));
                    }
                }

                // Saves without refreshing the cache; the finally block refreshes it once, whether
                // or not the loop finished.
                info.getClassroom().saveNoRefresh(null);
                // Make the classroom available to its site
                SiteHelper.updateSiteForObject(info.getClassroom(), new Site[]{info.getClassroom().getSite()});
                classroomImportPreview.setClassroomsImported(classroomImportPreview.getClassroomsImported() + 1);
            }
        }finally{
            ClassroomHelper.getInstance().refresh();
        }
        return classroomImportPreview;
    }

    @Override
    public Collection<ClassroomImportInfo> importClassroom(ClassroomImportPreview classroomImportPreview){

        // Users need to be saved before classrooms. We need those id's.
        final Map<String, Integer> users =
                UserImportServiceImpl.getInstance().createOrUpdateUsers(classroomImportPreview.getUserImportPreview());

        // Reload the site object.
        for (ClassroomImportInfo info : classroomImportPreview.getClassroomImportInfos()) {
            // Replaces each classroom's site with a copy freshly looked up by the same id before
            // the save.
            info.getClassroom().setSiteForEdit(SiteHelper.getSiteByIDNoSite(info.getClassroom().getSite().getID()));
        }

        saveClassroom(classroomImportPreview, users);

        return classroomImportPreview.getClassroomImportInfos();
    }

    @Override
    public void updateClassroom(RosterClass rosterClass) {

        Classroom classroom = ClassroomHelper.getInstance().selectClassroomForRosterClass(rosterClass);
        // Roster classes with no linked classroom are ignored; this method never creates a new
        // classroom.
        if(classroom != null) {
            // update classroom
            if (classroomUsersChanged(rosterClass, classroom)) {
                classroom.setName(getNameForRosterClass(rosterClass));
                // we're pretty forceful in the reset of users
                classroom.getInstructorJssUserIds().clear();
                classroom.getStudentJssUserIds().clear();
                ClassroomImportPreview classroomImportPreview = new ClassroomImportPreview();
                ClassroomImportInfo classroomImportInfo = new ClassroomImportInfo(classroom, rosterClass);

                classroomImportInfo.getStudentUniqueIds().addAll(RosterClassRepositoryImpl.getInstance().lookupStudentUniqueIdentifiersForClass(rosterClass));
                classroomImportInfo.getInstructorUniqueIds().addAll(RosterClassRepositoryImpl.getInstance().lookupInstructorUniqueIdentifiersForClass(rosterClass));

                classroomImportPreview.getClassroomImportInfos().add(classroomImportInfo);

                List<RosterClass> rosterClasses = new ArrayList<RosterClass>();
                rosterClasses.add(rosterClass);
                // Builds the user preview with the classroom's existing site and the roster
                // class's depId.
                classroomImportPreview.setUserImportPreview(UserImportServiceImpl.getInstance().buildUserPreview(rosterClasses, classroom.getSite(), rosterClass.getDepId()));

                // take each user's first match, using every matched user only once
                matchUsersNaively(classroomImportPreview.getUserImportPreview());

                // Reuses the full import path, so users are created or updated before the rebuilt
                // member lists are saved.
                importClassroom(classroomImportPreview);

            } else if(!classroom.getName().equals(getNameForRosterClass(rosterClass))) { // Check for name change
                classroom.setName(getNameForRosterClass(rosterClass));
                classroom.save(null);
            }
        }

    }

    private void matchUsersNaively(UserImportPreview userImportPreview) {
        Set<Integer> matchedUserIds = new HashSet<Integer>();
        // First match wins. If roster users A and B both match user 5, only A goes into
        // usersMatched and B is left unmatched.
        for(RosterUserMatch match : userImportPreview.getMatches()){
            if(match.getMatchedUser() != null) {

                // if this user has already been matched, this causes an issue for
                // the merge, because we dont know which user to merge into.
                if(!matchedUserIds.contains(match.getMatchedUser().getID())){
                    userImportPreview.getUsersMatched().put(match.getRosterUser(), match.getMatchedUser());
                    matchedUserIds.add(match.getMatchedUser().getID());
                }
            }
        }
    }

    private boolean classroomUsersChanged(RosterClass rosterClass, Classroom classroom) {
        // Short-circuits: when students differ, the instructor lookup is not run.
        return classroomStudentsChanged(rosterClass, classroom) ||
               classroomInstructorsChanged(rosterClass, classroom);
    }

    private boolean classroomInstructorsChanged(RosterClass rosterClass, Classroom classroom) {
        List<RosterUser> rosterUsers = RosterUserRepositoryImpl.getInstance().
                lookupRosterUserInstructorsByRosterClassUniqueId(rosterClass.getUniqueIdentifier());

        // A size mismatch alone counts as a change; for example, 3 roster instructors against 2
        // stored ids returns true without checking ids.
        if(rosterUsers.size() != classroom.getInstructorJssUserIds().size()){
            return true;
        }

        // With equal sizes, any roster user whose user object id is missing from the stored ids
        // marks a change.
        for(RosterUser rosterUser : rosterUsers) {
            if(!classroom.getInstructorJssUserIds().contains(rosterUser.getUserObjectId())){
                return true;
            }
        }
        return false;
    }

    private boolean classroomStudentsChanged(RosterClass rosterClass, Classroom classroom) {
        List<RosterUser> rosterUsers = RosterUserRepositoryImpl.getInstance().lookupRosterUserStudentsByRosterClassUniqueId(rosterClass.getUniqueIdentifier());

        // Uses the same size-then-membership test as the instructor check, applied to students.
        if(rosterUsers.size() != classroom.getStudentJssUserIds().size()){
            return true;
        }

        for(RosterUser rosterUser : rosterUsers) {
            if(!classroom.getStudentJssUserIds().contains(rosterUser.getUserObjectId())){
                return true;
            }
        }
        return false;
    }


    private String getNameForRosterClass(RosterClass rosterClass){
        String result;
        // Name fallback order: the class's own non-empty name, then a name built from its course,
        // then the class unique identifier when the course lookup returns null.
        if (rosterClass.getName() != null && !rosterClass.getName().isEmpty()) {
            result = rosterClass.getName();
        } else {
            RosterCourse rosterCourse;
            if ((rosterCourse = RosterCourseRepositoryImpl.getInstance().lookupRosterCourseByUniqueId(rosterClass.getCourseUniqueIdentifier())) != null) {
                result = RosterClassRepositoryImpl.getNameFromCourseAndClass(rosterCourse, rosterClass);
            } else {
                result = rosterClass.getUniqueIdentifier();
            }
        }
        return result;
    }

}
