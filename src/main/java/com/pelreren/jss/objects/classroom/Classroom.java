package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A class of students and instructors (users), possibly imported from a roster class; the
 * education profile of a member's device describes the member's classes.
 */
public class Classroom extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private int rosterClassId = -1;
    /**
     * The sets keep insertion order and store a user once. A user may be in both sets.
     */
    private final Set<Integer> studentJssUserIds = new LinkedHashSet<Integer>();
    private final Set<Integer> instructorJssUserIds = new LinkedHashSet<Integer>();

    public Classroom()
    {
        // init sets the privilege names and names that save and the API rely on, so it must run
        // before the object is used.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Classes";
        privilegeRead = "Read Classes";
        privilegeUpdate = "Update Classes";
        privilegeDelete = "Delete Classes";
        humanReadableName = "Class";
        humanReadableNamePlural = "Classes";
        apiResourceName = "classes";
        siteAware = true;
    }

    @Override
    public int getObjectID()
    {
        // Every class returns the same value; it is not the row ID that getID returns.
        return 300;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Name", name);
        // Only the member counts are described, not who the members are.
        writer.addAttribute("Students", studentJssUserIds.size());
        writer.addAttribute("Instructors", instructorJssUserIds.size());
        return writer.toString();
    }

    /** Creates or updates the class and refreshes the classes held in memory. */
    public boolean save(Account user)
    {
        // The refresh reloads every class from the database, so bulk saves use saveNoRefresh and
        // refresh once at the end.
        return ClassroomHelper.getInstance().save(this, user);
    }

    /** Creates or updates the class without refreshing the classes held in memory. */
    public boolean saveNoRefresh(Account user)
    {
        return ClassroomHelper.getInstance().saveNoRefresh(this, user);
    }

    /** Sets the site the class is saved to. */
    public void setSiteForEdit(Site site)
    {
        setSite(site);
    }

    public void addUserIdToStudents(int userId)
    {
        studentJssUserIds.add(userId);
    }

    public void addUserIdToInstructors(int userId)
    {
        instructorJssUserIds.add(userId);
    }

    public Set<Integer> getStudentJssUserIds()
    {
        return studentJssUserIds;
    }

    public Set<Integer> getInstructorJssUserIds()
    {
        return instructorJssUserIds;
    }

    public int getRosterClassId()
    {
        return rosterClassId;
    }

    public void setRosterClassId(int rosterClassId)
    {
        this.rosterClassId = rosterClassId;
    }

    @Override
    public int getID()
    {
        // -1 until the class is created; while it is -1, a save creates the class instead of
        // updating it.
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }
}
