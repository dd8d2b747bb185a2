/*
 * Holds a device's assigned user details, room, LDAP server, building and department, and tracks
 * whether any of them was set since the last store. Values come either from a locations row, with
 * LocationInformationHelper adding building and department, or from a User through mergeUser.
 * Callers can read isChanged to decide whether to save, then call forceChangeOff. equals and
 * hashCode compare content, so two locations with the same details match whatever their IDs.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.users.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * The user and place a device is assigned to (a row of locations). Building and department are
 * never null: an unset one is an empty object. Setters mark the location changed until
 * forceChangeOff is called.
 */
public class LocationInformation
{
    /**
     * -1 until read from a locations row or set; setID does not mark a change.
     */
    private int id = -1;
    private String username = "";
    private String realname = "";
    private String email = "";
    private String phone = "";
    private String position = "";
    private String room = "";
    private int ldapServerID = -1;
    private Building building = new Building();
    private Department department = new Department();
    /**
     * Set by every setter except setID, even when the new value equals the old one. For example,
     * setRoom("") on an already empty room still marks a change.
     */
    private boolean changed = false;

    public LocationInformation()
    {
    }

    /** Reads a locations row; building and department are filled in by LocationInformationHelper. */
    public LocationInformation(ResultSet rs) throws SQLException
    {
        // The row constructor bypasses the setters, so a freshly read location is not marked
        // changed. String columns that are SQL NULL come back null and replace the empty defaults.
        id = rs.getInt("location_id");
        username = rs.getString("username");
        realname = rs.getString("realname");
        email = rs.getString("email");
        phone = rs.getString("phone");
        position = rs.getString("position");
        room = rs.getString("room");
        ldapServerID = rs.getInt("ldap_server_id");
    }

    /** Takes over the user's name and contact details. */
    public void mergeUser(User user)
    {
        // Each setter marks the location changed. Room, LDAP server, building and department keep
        // their values.
        setUsername(user.getUsername());
        setRealname(user.getRealname());
        setEmail(user.getEmail());
        setPhone(user.getPhone());
        setPosition(user.getPosition());
    }

    public boolean isChanged()
    {
        return changed;
    }

    /** Marks the location as stored. */
    public void forceChangeOff()
    {
        changed = false;
    }

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
        changed = true;
    }

    public String getRealname()
    {
        return realname;
    }

    public void setRealname(String realname)
    {
        this.realname = realname;
        changed = true;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
        changed = true;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
        changed = true;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
        changed = true;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom(String room)
    {
        this.room = room;
        changed = true;
    }

    public int getLDAPServerID()
    {
        return ldapServerID;
    }

    public void setLDAPServerID(int ldapServerID)
    {
        this.ldapServerID = ldapServerID;
        changed = true;
    }

    public Building getBuilding()
    {
        return building;
    }

    /** A null building (an unknown ID) is kept as an empty one. */
    public void setBuilding(Building building)
    {
        // Keeps getBuilding non-null, so equals and hashCode can call getID without a check.
        this.building = building == null ? new Building() : building;
        changed = true;
    }

    public Department getDepartment()
    {
        return department;
    }

    public void setDepartment(Department department)
    {
        // As with the building, a null becomes an empty Department so that getDepartment never
        // returns null.
        this.department = department == null ? new Department() : department;
        changed = true;
    }

    /** Equal when every stored field matches; the ID and the changed mark do not count. */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof LocationInformation))
        {
            return false;
        }
        LocationInformation other = (LocationInformation) o;
        // ldapServerID is also left out. Building and department compare by ID only, so two
        // separately loaded Building objects with ID 3 count as equal. Objects.equals lets null
        // strings from the row constructor match each other.
        return Objects.equals(username, other.username) && Objects.equals(realname, other.realname)
                && Objects.equals(email, other.email) && Objects.equals(phone, other.phone)
                && Objects.equals(position, other.position) && Objects.equals(room, other.room)
                && building.getID() == other.building.getID() && department.getID() == other.department.getID();
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal locations always hash alike.
        return Objects.hash(username, realname, email, phone, position, room, building.getID(), department.getID());
    }
}
