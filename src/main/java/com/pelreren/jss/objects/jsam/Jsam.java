package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An infrastructure manager server; its applications' settings point at it by its ID.
 */
public class Jsam extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private long lastCheckinEpoch;

    public Jsam()
    {
        super();
        init();
    }

    /**
     * Reads the current row of a "jsams" result set.
     */
    Jsam(ResultSet rs) throws SQLException
    {
        this();
        id = rs.getInt("jsam_id");
        name = rs.getString("name");
        lastCheckinEpoch = rs.getLong("last_checkin_epoch");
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

    @Override
    public boolean create(Account user)
    {
        return SpringBridge.beans().getJsamHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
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
        return 402;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
