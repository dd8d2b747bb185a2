package com.pelreren.jss.objects.classroom;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A course of the Apple School Manager roster (roster_courses); classes are taught in courses.
 */
public class RosterCourse
{
    private final String uniqueIdentifier;
    private final String name;

    /**
     * Package-private. Reads the row the caller has already moved rs onto.
     */
    RosterCourse(ResultSet rs) throws SQLException
    {
        uniqueIdentifier = rs.getString("unique_identifier");
        name = rs.getString("name");
    }

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public String getName()
    {
        return name;
    }
}
