/*
 * An immutable copy of one roster_classes row, read from the ResultSet's current row in the
 * constructor, so the caller must have moved the cursor with next() first. getDepId and
 * getUniqueIdentifier are the pair that RosterClassRepositoryImpl uses to find the class's
 * members.
 */
package com.pelreren.jss.objects.classroom;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class of the Apple School Manager roster (roster_classes), of the roster of one DEP instance.
 */
public class RosterClass
{
    private final int id;
    private final int depId;
    private final String uniqueIdentifier;
    private final String name;
    private final String classNumber;
    private final String courseUniqueIdentifier;

    /**
     * Package-private, so only code in this package, such as the repository, builds instances from
     * query rows.
     */
    RosterClass(ResultSet rs) throws SQLException
    {
        id = rs.getInt("roster_class_id");
        depId = rs.getInt("device_enrollment_program_instance_id");
        uniqueIdentifier = rs.getString("unique_identifier");
        name = rs.getString("name");
        classNumber = rs.getString("class_number");
        courseUniqueIdentifier = rs.getString("course_unique_identifier");
    }

    public int getId()
    {
        return id;
    }

    public int getDepId()
    {
        return depId;
    }

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public String getName()
    {
        return name;
    }

    public String getClassNumber()
    {
        return classNumber;
    }

    public String getCourseUniqueIdentifier()
    {
        return courseUniqueIdentifier;
    }
}
