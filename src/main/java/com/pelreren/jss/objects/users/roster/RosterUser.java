/*
 * Immutable snapshot of one roster_users row. Only classes in the roster package can build it,
 * through a package-private constructor that reads a result set, and it is read through getters.
 */
package com.pelreren.jss.objects.users.roster;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A person of the Apple School Manager roster (roster_users), with the user it was imported as
 * (-1 while it has none).
 */
public class RosterUser
{
    private final int id;
    private final int depId;
    private final String uniqueIdentifier;
    private final String managedAppleId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final int userObjectId;

    /**
     * Reads the cursor's current row without advancing it. An SQL NULL in user_object_id or in
     * either ID column becomes 0 through getInt.
     */
    RosterUser(ResultSet rs) throws SQLException
    {
        id = rs.getInt("roster_user_id");
        depId = rs.getInt("device_enrollment_program_instance_id");
        uniqueIdentifier = rs.getString("unique_identifier");
        managedAppleId = rs.getString("managed_apple_id");
        firstName = rs.getString("first_name");
        lastName = rs.getString("last_name");
        email = rs.getString("email");
        userObjectId = rs.getInt("user_object_id");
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

    public String getManagedAppleId()
    {
        return managedAppleId;
    }

    public String getEmail()
    {
        return email;
    }

    /** First and last name. */
    public String getRealname()
    {
        // The two parts are joined by a space and trimmed, so a first name of Ana with an empty
        // last name gives Ana with no trailing space.
        return (firstName + " " + lastName).trim();
    }

    public int getUserObjectId()
    {
        return userObjectId;
    }
}
