package com.pelreren.jss.edu.rosterimport;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes an import would create, with the users their members are matched to; after the
 * import, how many classes were saved.
 */
public class ClassroomImportPreview
{
    /**
     * Filled through the returned list, which is the live one.
     */
    private final List<ClassroomImportInfo> classroomImportInfos = new ArrayList<ClassroomImportInfo>();
    /**
     * Null until set.
     */
    private UserImportPreview userImportPreview;
    /**
     * Stays 0 until the import sets it.
     */
    private int classroomsImported;

    public List<ClassroomImportInfo> getClassroomImportInfos()
    {
        return classroomImportInfos;
    }

    public UserImportPreview getUserImportPreview()
    {
        return userImportPreview;
    }

    public void setUserImportPreview(UserImportPreview userImportPreview)
    {
        this.userImportPreview = userImportPreview;
    }

    public int getClassroomsImported()
    {
        return classroomsImported;
    }

    public void setClassroomsImported(int classroomsImported)
    {
        this.classroomsImported = classroomsImported;
    }
}
