package com.pelreren.jss.objects.group;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named group of objects of one type. A static group's members are chosen by hand; a smart
 * group's members are the objects matching its criteria, found by the SQL text built from them.
 */
public abstract class Group<T extends CRUDObject> extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private boolean smart;
    private boolean notifyOnChange;
    private List<ReconField> criteria = new ArrayList<ReconField>();
    /**
     * Null until getObjectIDs first reads it.
     */
    private Set<Integer> objectIDs;
    /**
     * Cached SQL; null means it is built again. Edits through getCriteria's list do not clear it;
     * use setCriteria or addCriteria.
     */
    private String sqlText;

    /** The SQL text selecting the IDs of the objects that match the criteria now. */
    protected abstract String buildSqlText();

    /** The IDs of the objects matching the criteria now, looked up afresh. */
    public abstract Collection<Integer> getMemberships();

    /** Reacts to a recalculated membership: the IDs that joined and that left. */
    public abstract void smartGroupRecalculatedIds(List<Integer> added, List<Integer> removed);

    /** The stored member IDs, read on first use. */
    protected abstract Collection<Integer> readObjectIDs();

    public void smartGroupRecalculated(List<T> added, List<T> removed)
    {
        // Converts objects to their IDs, so subclasses handle only IDs.
        smartGroupRecalculatedIds(idsOf(added), idsOf(removed));
    }

    private static List<Integer> idsOf(List<? extends CRUDObject> objects)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (CRUDObject object : objects)
        {
            ids.add(object.getID());
        }
        return ids;
    }

    /** True when the object matches the group's criteria now. */
    public boolean isMember(T object)
    {
        // The membership lookup runs anew on each call. Checking many objects repeats it once per
        // object.
        return getMemberships().contains(object.getID());
    }

    /**
     * A static group assigned to a site may only hold objects of that site; one without a site may
     * hold any object.
     */
    public boolean isStaticSiteMatch(T object)
    {
        Site site = getSite();
        // An unassigned site allows any object. Otherwise the object's site ID must equal the
        // group's.
        return !site.isAssigned() || SiteHelper.getSiteForObject(object).getID() == site.getID();
    }

    public String getSqlText()
    {
        if (sqlText == null)
        {
            sqlText = buildSqlText();
        }
        return sqlText;
    }

    /** Forgets the SQL text, so it is built again from the current criteria. */
    public void invalidateSql()
    {
        sqlText = null;
    }

    public Set<Integer> getObjectIDs()
    {
        if (objectIDs == null)
        {
            // A group with ID -1 has never been stored, so it starts empty without a read. The
            // copy keeps later edits away from what readObjectIDs returned.
            objectIDs = new HashSet<Integer>(id == -1 ? new HashSet<Integer>() : readObjectIDs());
        }
        return objectIDs;
    }

    public void setObjectIDs(Collection<Integer> ids)
    {
        // Copied, so later changes to the caller's collection do not reach the group; duplicate
        // IDs collapse.
        objectIDs = new HashSet<Integer>(ids);
    }

    public boolean isSmart()
    {
        return smart;
    }

    public void setSmart(boolean smart)
    {
        this.smart = smart;
    }

    public boolean isNotifyOnChange()
    {
        return notifyOnChange;
    }

    public void setNotifyOnChange(boolean notifyOnChange)
    {
        this.notifyOnChange = notifyOnChange;
    }

    public List<ReconField> getCriteria()
    {
        return criteria;
    }

    public void setCriteria(List<ReconField> criteria)
    {
        this.criteria = criteria;
        // The SQL text follows the criteria, so it is cleared here and rebuilt on next use.
        invalidateSql();
    }

    public void addCriteria(ReconField rf)
    {
        criteria.add(rf);
        invalidateSql();
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        // The description covers only the name and the smart flag.
        writer.addAttribute("Name", name, false);
        writer.addAttribute("Smart", smart);
        return writer.toString();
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
}
