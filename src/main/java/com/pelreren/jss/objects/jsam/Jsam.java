/*
 * Models one infrastructure manager server as a CRUD object: the ResultSet constructor fills it
 * from a "jsams" row, and create, read, update and delete hand the object or its ID, with the
 * acting Account, to the JsamHelper bean fetched through SpringBridge. Both constructors run init,
 * which sets the inherited privilege and display-name fields. As a ManagementShell it reports its
 * uuid value as the UDID.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An infrastructure manager server; its applications' settings point at it by its ID. It checks in
 * under its UUID.
 */
public class Jsam extends CRUDObject implements ManagementShell
{
    /** The check-in interval a server is given when none is set for it. */
    public static final int DEFAULT_CHECKIN_INTERVAL_SECONDS = 300;
    /** The check-in intervals an administrator may set, both ends included. */
    public static final int MINIMUM_CHECKIN_INTERVAL_SECONDS = 1;
    public static final int MAXIMUM_CHECKIN_INTERVAL_SECONDS = 900;

    /**
     * Starts at -1 until setID or the ResultSet constructor assigns a row ID; read() looks the
     * server up by this value, so it must be set first.
     */
    private int id = -1;
    private String name = "";
    private long lastCheckinEpoch;
    private String uuid = "";
    private String operatingSystem = "";
    private String osVersion = "";
    private String lastReportedIp = "";
    /**
     * Integer rather than int so that "no interval set" can be kept as null instead of being
     * confused with 0.
     */
    private Integer checkinIntervalSeconds;
    private String hostname = "";

    public Jsam()
    {
        super();
        // Calling init here means the ResultSet constructor, which starts with this(), also gets
        // the privilege and display names.
        init();
    }

    /**
     * Reads the current row of a "jsams" result set.
     */
    Jsam(ResultSet rs) throws SQLException
    {
        // Runs the no-argument constructor first so init and the empty-string defaults are in
        // place; the row values then overwrite them, and getString stores null for a NULL column.
        this();
        id = rs.getInt("jsam_id");
        name = rs.getString("name");
        lastCheckinEpoch = rs.getLong("last_checkin_epoch");
        uuid = rs.getString("uuid");
        operatingSystem = rs.getString("operating_system");
        osVersion = rs.getString("os_version");
        lastReportedIp = rs.getString("last_reported_ip");
        // getObject keeps a SQL NULL as null, where getInt would return 0; the cast relies on the
        // driver returning an Integer for this column.
        checkinIntervalSeconds = (Integer) rs.getObject("checkin_interval_seconds");
        hostname = rs.getString("hostname");
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Infrastructure Managers";
        privilegeRead = "Read Infrastructure Managers";
        privilegeUpdate = "Update Infrastructure Managers";
        privilegeDelete = "Delete Infrastructure Managers";
        humanReadableName = "Infrastructure Manager";
        humanReadableNamePlural = "Infrastructure Managers";
    }

    @Override
    public int getID()
    {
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

    public long getLastCheckinEpoch()
    {
        return lastCheckinEpoch;
    }

    public void setLastCheckinEpoch(long lastCheckinEpoch)
    {
        this.lastCheckinEpoch = lastCheckinEpoch;
    }

    @Override
    public String getUdid()
    {
        // The ManagementShell UDID is the value read from the "uuid" column.
        return uuid;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem)
    {
        this.operatingSystem = operatingSystem;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getLastReportedIp()
    {
        return lastReportedIp;
    }

    public void setLastReportedIp(String lastReportedIp)
    {
        this.lastReportedIp = lastReportedIp;
    }

    /**
     * @return the seconds between check-ins, or null when none is set for this server
     */
    /** The host the server is reached at, such as its LDAP proxy listeners. */
    public String getHostname()
    {
        return hostname;
    }

    /** The name, or the hostname for a server without one. */
    public String getNameForList()
    {
        // Falls back to hostname when name is null or empty: name "" with hostname "host-a" gives
        // "host-a"; if both are empty the result is empty, and a null hostname comes back as null.
        return name == null || name.isEmpty() ? hostname : name;
    }

    public Integer getCheckinIntervalSeconds()
    {
        return checkinIntervalSeconds;
    }

    public void setCheckinIntervalSeconds(Integer checkinIntervalSeconds)
    {
        this.checkinIntervalSeconds = checkinIntervalSeconds;
    }

    @Override
    public boolean create(Account user)
    {
        // Looks the helper bean up on every call; the boolean is whatever the helper reports for
        // this object and user.
        return SpringBridge.beans().getJsamHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Passes only the id, so the result comes back as a separate object; this instance's
        // fields are not refreshed by this method.
        return SpringBridge.beans().getJsamHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SpringBridge.beans().getJsamHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SpringBridge.beans().getJsamHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Fixed value shared by every instance, unlike getID, which returns this server's row ID.
        return 402;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Only the name goes into the description; the html flag is passed straight through to the
        // writer.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
