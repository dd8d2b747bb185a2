/*
 * A singleton that finds a roster course by unique identifier across all roster_courses rows, with
 * no DEP instance filter. A match gives a RosterCourse built from the first row, and no match
 * gives null.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads roster courses.
 */
public class RosterCourseRepositoryImpl
{
    private static final Logger jamfLog = Logger.getLogger(RosterCourseRepositoryImpl.class);
    private static final RosterCourseRepositoryImpl instance = new RosterCourseRepositoryImpl();

    private RosterCourseRepositoryImpl()
    {
    }

    public static RosterCourseRepositoryImpl getInstance()
    {
        return instance;
    }

    /** The course with this unique identifier, or null. */
    public RosterCourse lookupRosterCourseByUniqueId(String uniqueId)
    {
        return DataSource.runSelect("SELECT * FROM roster_courses WHERE unique_identifier = ?", jamfLog, new RsFunction<RosterCourse>()
        {
            @Override
            public RosterCourse apply(ResultSet rs) throws SQLException
            {
                // When several rows share the identifier, only the first one returned is used.
                return rs != null && rs.next() ? new RosterCourse(rs) : null;
            }
        }, uniqueId);
    }
}
