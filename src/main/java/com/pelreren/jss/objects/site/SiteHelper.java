package com.pelreren.jss.objects.site;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Function;
import org.apache.log4j.Logger;

/**
 * Keeps the sites (table sites) in a cache that refresh() reloads, and the assignment of objects
 * to sites (table site_objects).
 */
public class SiteHelper extends CRUDHelper<Site>
{
    private static final Logger jamfLog = Logger.getLogger(SiteHelper.class);
    private static final SiteHelper INSTANCE = new SiteHelper();
    /**
     * Null until the first successful load. Each load replaces the whole map rather than changing
     * it, so readers of this volatile field always see a complete map.
     */
    private static volatile Map<Integer, Site> sites = null;

    public SiteHelper()
    {
        super(new Site());
    }

    public static SiteHelper getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void refresh()
    {
        Map<Integer, Site> loaded = DataSource.runSelect("SELECT site_id, site_name FROM sites ORDER BY site_name", jamfLog, new RsFunction<Map<Integer, Site>>()
        {
            @Override
            public Map<Integer, Site> apply(ResultSet rs) throws SQLException
            {
                // A LinkedHashMap keeps the query's name order, which is the order getSites
                // returns.
                Map<Integer, Site> result = new LinkedHashMap<Integer, Site>();
                while (rs != null && rs.next())
                {
                    result.put(rs.getInt("site_id"), new Site(rs.getInt("site_id"), rs.getString("site_name")));
                }
                return result;
            }
        });
        // A failed read returns null and keeps the previous cache, so a database error does not
        // empty the site list.
        if (loaded != null)
        {
            sites = loaded;
        }
        super.refresh();
    }

    /**
     * Never returns null. While nothing has loaded, every call tries the database again and
     * returns an empty map, so isSiteAware is false until a load succeeds.
     */
    private static Map<Integer, Site> getSiteMap()
    {
        if (sites == null)
        {
            INSTANCE.refresh();
        }
        return sites == null ? new LinkedHashMap<Integer, Site>() : sites;
    }

    /** All sites, or null when they could not be read. */
    public static List<Site> getSites()
    {
        if (sites == null)
        {
            INSTANCE.refresh();
        }
        // A copy is returned, so callers cannot change the cache through the list.
        return sites == null ? null : new ArrayList<Site>(sites.values());
    }

    /** True when at least one site exists, so objects are divided among sites. */
    public static boolean isSiteAware()
    {
        return !getSiteMap().isEmpty();
    }

    /** The site with this ID, or null when there is none. */
    public static Site getSiteByID(int id)
    {
        return getSiteMap().get(id);
    }

    /** The site with this ID, or the "None" site (ID -1) when there is none. */
    public static Site getSiteByIDNoSite(int id)
    {
        Site site = getSiteByID(id);
        return site == null ? new Site() : site;
    }

    /** The site the object belongs to, the "None" site when it belongs to none. */
    public static Site getSiteForObject(CRUDObject object)
    {
        // ORDER BY site_id makes an object in several sites report the lowest ID. For example,
        // sites 5 and 2 give site 2. No row gives -1.
        Integer siteID = DataSource.runSelect("SELECT site_id FROM site_objects WHERE object_type=? AND object_id=? ORDER BY site_id", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? rs.getInt("site_id") : -1;
            }
        }, object.getObjectID(), object.getID());
        // A failed read (null) and an ID missing from the cache both give the "None" site.
        return getSiteByIDNoSite(siteID == null ? -1 : siteID);
    }

    /** Replaces the object's sites with the given ones; null entries and the "None" site are skipped. */
    public static void updateSiteForObject(CRUDObject object, Site[] newSites)
    {
        // Every stored assignment is removed first, so an empty array leaves the object in no
        // site. newSites must not be null.
        removeSiteForObject(object);
        // Clears the in-memory site as well, so it does not disagree with the emptied table.
        object.setSite(null);
        for (Site site : newSites)
        {
            if (site != null && site.isAssigned())
            {
                addSiteToObject(object, site.getID());
            }
        }
    }

    /** Stores the site set on a site-aware object as its only site; other objects are untouched. */
    public static void updateSiteForTargetObjectIfAware(CRUDObject object)
    {
        if (object.isSiteAware())
        {
            // A null or "None" site from getSite is skipped by updateSiteForObject, which leaves
            // the object in no site.
            updateSiteForObject(object, new Site[] { object.getSite() });
        }
    }

    /** Adds the site to the object's sites, unless it is there already. */
    public static void addSiteToObject(CRUDObject object, int siteID)
    {
        // Only sites present in the cache can be added, so a new site needs a refresh before it is
        // assigned. Checking existing rows keeps each pair stored once.
        if (getSiteByID(siteID) == null || getSiteForObjectIDs(object).contains(siteID))
        {
            return;
        }
        DataSource.runQuery("INSERT INTO site_objects (site_id, object_type, object_id) VALUES (?,?,?)", jamfLog, siteID, object.getObjectID(), object.getID());
    }

    private static List<Integer> getSiteForObjectIDs(CRUDObject object)
    {
        List<Integer> ids = DataSource.runSelect("SELECT site_id FROM site_objects WHERE object_type=? AND object_id=?", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> result = new ArrayList<Integer>();
                while (rs != null && rs.next())
                {
                    result.add(rs.getInt("site_id"));
                }
                return result;
            }
        }, object.getObjectID(), object.getID());
        // A failed read counts as no sites, so addSiteToObject then goes ahead with the insert.
        return ids == null ? new ArrayList<Integer>() : ids;
    }

    public static void removeSiteForObject(CRUDObject object)
    {
        DataSource.runQuery("DELETE FROM site_objects WHERE object_type=? AND object_id=?", jamfLog, object.getObjectID(), object.getID());
    }

    @Override
    protected boolean create(final Site site)
    {
        return DataSource.runInsert("INSERT INTO sites (site_name) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                site.setID(id);
                return null;
            }
        }, site.getName());
    }

    @Override
    protected Site read(int id)
    {
        // The cache is reloaded first, so a site created or renamed since the last load is found.
        refresh();
        return getSiteByID(id);
    }

    @Override
    protected boolean update(Site site)
    {
        return DataSource.runQuery("UPDATE sites SET site_name=? WHERE site_id=?", jamfLog, site.getName(), site.getID());
    }

    @Override
    protected boolean delete(Site site)
    {
        // Assignments are removed before the site itself. If that first delete fails, && skips the
        // second, and the site row stays.
        return DataSource.runQuery("DELETE FROM site_objects WHERE site_id=?", jamfLog, site.getID())
            && DataSource.runQuery("DELETE FROM sites WHERE site_id=?", jamfLog, site.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts site assignments per object type.
        return buildFrequencyDistributionList("SELECT object_type AS metricType, COUNT(*) AS cnt FROM site_objects GROUP BY object_type");
    }
}
