/*
 * Reads, writes and counts the saved mobile device searches in advanced_mobile_device_searches,
 * each step being one SQL statement run through DataSource with this class's logger. It also hands
 * smart-group SQL to the mobile device GenericAdvancedSearchHelper to get member IDs. Before a
 * group is saved, its "Mobile Device Group" criteria can be followed from group to group to find a
 * chain that names the group again.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores the saved mobile device searches in advanced_mobile_device_searches.
 */
public class AdvancedMobileDeviceSearchHelper extends CRUDHelper<AdvancedMobileDeviceSearch>
{
    private static final Logger jamfLog = Logger.getLogger(AdvancedMobileDeviceSearchHelper.class);

    public AdvancedMobileDeviceSearchHelper()
    {
        // The prototype instance given to CRUDHelper; its init supplies the privilege and naming
        // values.
        super(new AdvancedMobileDeviceSearch());
    }

    /** All saved searches by name; empty on a read error. */
    public static List<AdvancedMobileDeviceSearch> getMobileDeviceSearches()
    {
        List<AdvancedMobileDeviceSearch> searches = DataSource.runSelect("SELECT advanced_mobile_device_search_id, name FROM advanced_mobile_device_searches ORDER BY name", jamfLog, new RsFunction<List<AdvancedMobileDeviceSearch>>()
        {
            @Override
            public List<AdvancedMobileDeviceSearch> apply(ResultSet rs) throws SQLException
            {
                List<AdvancedMobileDeviceSearch> result = new ArrayList<AdvancedMobileDeviceSearch>();
                // A null result set ends the loop at once and gives an empty list rather than an
                // exception.
                while (rs != null && rs.next())
                {
                    result.add(new AdvancedMobileDeviceSearch(rs));
                }
                return result;
            }
        });
        // A null from runSelect becomes a new empty list, so callers never have to test for null.
        return searches == null ? new ArrayList<AdvancedMobileDeviceSearch>() : searches;
    }

    /** The IDs of the mobile devices selected by SQL text built for a smart group. */
    public static List<Integer> lookupMemberships(String sql) throws MembershipCalculationException
    {
        // A new helper is made on every call; an SQL failure arrives as
        // MembershipCalculationException.
        return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE).lookupMemberships(sql);
    }

    /**
     * Follows the "Mobile Device Group" criteria, and the criteria of the groups they name, and
     * tells when they lead back to the named group; "" when they don't.
     */
    public String checkForCyclesInGroup(String groupName, List<ReconField> criteria)
    {
        // One visited set is made for each check and shared by every level of the recursion.
        return findCycle(groupName, criteria, new HashSet<String>());
    }

    /**
     * Depth-first over the criteria. Example: saving group "A" with criterion "B", where B's
     * criteria name "C" and C's name "a": B is added to visited and loaded, then C, whose
     * criterion "a" matches "A", so the message names "a" and is passed back up unchanged.
     */
    private String findCycle(String groupName, List<ReconField> criteria, Set<String> visited)
    {
        String groupField = GenericAdvancedSearchHelper.SearchType.MOBILE_DEVICE.getGroupField();
        for (ReconField rf : criteria)
        {
            if (!groupField.equals(rf.getName()))
            {
                continue;
            }
            String referenced = rf.getCriteria();
            // The comparison ignores case, so a criterion naming "a" leads back to group "A".
            if (groupName.equalsIgnoreCase(referenced))
            {
                return "The criteria of \"" + groupName + "\" lead back to the group itself through \"" + referenced + "\".";
            }
            // Names go into the set lowercased, so a group is followed only once whatever its
            // letter case; this also ends loops among other groups (B to C to B) that never reach
            // groupName.
            if (visited.add(referenced.toLowerCase()))
            {
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByName(referenced);
                // A name with no stored group has no criteria to follow and is passed over.
                if (group != null)
                {
                    String cycle = findCycle(groupName, group.getCriteria(), visited);
                    // The first non-empty message found is returned; an empty one lets the loop go
                    // on to the remaining criteria.
                    if (!cycle.isEmpty())
                    {
                        return cycle;
                    }
                }
            }
        }
        return "";
    }

    @Override
    protected boolean create(final AdvancedMobileDeviceSearch search)
    {
        // The callback stores the generated key on the search; create counts as done only when
        // runInsert reports success and the ID is no longer -1.
        return DataSource.runInsert("INSERT INTO advanced_mobile_device_searches (name) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                search.setID(id);
                return null;
            }
        }, search.getName()) && search.getID() != -1;
    }

    @Override
    protected AdvancedMobileDeviceSearch read(int id)
    {
        return DataSource.runSelect("SELECT advanced_mobile_device_search_id, name FROM advanced_mobile_device_searches WHERE advanced_mobile_device_search_id=?", jamfLog, new RsFunction<AdvancedMobileDeviceSearch>()
        {
            @Override
            public AdvancedMobileDeviceSearch apply(ResultSet rs) throws SQLException
            {
                // Only the first row is used; no row, or a null result set, gives null.
                return rs != null && rs.next() ? new AdvancedMobileDeviceSearch(rs) : null;
            }
        }, id);
    }

    @Override
    protected boolean update(AdvancedMobileDeviceSearch search)
    {
        return DataSource.runQuery("UPDATE advanced_mobile_device_searches SET name=? WHERE advanced_mobile_device_search_id=?", jamfLog, search.getName(), search.getID());
    }

    @Override
    protected boolean delete(AdvancedMobileDeviceSearch search)
    {
        return DataSource.runQuery("DELETE FROM advanced_mobile_device_searches WHERE advanced_mobile_device_search_id=?", jamfLog, search.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // The query gives a single row with an empty metricType and the count of all saved
        // searches.
        return buildFrequencyDistributionList("SELECT '' AS metricType, COUNT(*) AS cnt FROM advanced_mobile_device_searches");
    }
}
