package com.pelreren.jss.objects.site;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A site partitions objects among administrators. Membership is kept in site_objects as
 * (site_id, object_type, object_id), where object_type is the object's getObjectID(). The site
 * with ID -1 is "None": objects that belong to no site.
 */
public class Site extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(Site.class);
    public static final int MOBILE_DEVICE_OBJECT_TYPE = 21;
    /** The "None" site, for objects that belong to no site. */
    public static final Site NO_SITE = new Site();

    private int id = -1;
    private String name = "None";

    public Site()
    {
        init();
    }

    public Site(int id, String name)
    {
        this();
        this.id = id;
        this.name = name;
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Sites";
        privilegeRead = "Read Sites";
        privilegeUpdate = "Update Sites";
        privilegeDelete = "Delete Sites";
        humanReadableName = "Site";
        humanReadableNamePlural = "Sites";
    }

    /** False for the "None" site. */
    public boolean isAssigned()
    {
        return id != -1;
    }

    /** IDs of the objects of the given type that belong to this site. */
    public Set<Integer> getIDsForType(int objectType)
    {
        Set<Integer> ids = DataSource.runSelect("SELECT object_id FROM site_objects WHERE site_id=? AND object_type=?", jamfLog, new RsFunction<Set<Integer>>()
        {
            @Override
            public Set<Integer> apply(ResultSet rs) throws SQLException
            {
                Set<Integer> result = new TreeSet<Integer>();
                while (rs != null && rs.next())
                {
                    result.add(rs.getInt("object_id"));
                }
                return result;
            }
        }, id, objectType);
        return ids == null ? new TreeSet<Integer>() : ids;
    }

    public Set<Integer> getMobileDeviceIDs()
    {
        return getIDsForType(MOBILE_DEVICE_OBJECT_TYPE);
    }

    /** The site's mobile device IDs as an SQL IN list, "(-1)" when it has none. */
    public String getMobileDeviceIDsForInStatement()
    {
        Set<Integer> ids = getMobileDeviceIDs();
        if (ids.isEmpty())
        {
            return "(-1)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (Integer i : ids)
        {
            sb.append(sb.length() > 1 ? "," : "").append(i);
        }
        return sb.append(")").toString();
    }

    /** Removes from the list, in place, every object that does not belong to this site. */
    public void filterArrayList(List<? extends CRUDObject> objects)
    {
        Iterator<? extends CRUDObject> it = objects.iterator();
        while (it.hasNext())
        {
            CRUDObject o = it.next();
            if (!getIDsForType(o.getObjectID()).contains(o.getID()))
            {
                it.remove();
            }
        }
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

    @Override
    public boolean create(Account user)
    {
        return SiteHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return SiteHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SiteHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SiteHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 55;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
