package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.CRUDObjectsRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectsSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * These helpers are listed as dependencies of this class.
 */
@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // One cache shared by every subclass, keyed through getHashMaps, so all device kinds share it.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());
    
    // Returns 0 when the lookup fails as well as when there are no unmanaged devices.
    public static int getInventoryOnlyMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=0");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up inventory only mobile device count", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    public static List<MobileDeviceShell> getMobileDevices()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();
        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                // Building and department IDs are kept per device ID while the row is current.
                // They are resolved into objects only after the result set has been closed.
                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // This runs even if the query failed partway, so the caller gets whatever shells were read
        // before the error, possibly an empty list.
        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }


    public static List<MobileDeviceShell> getMobileDevicesForBuilding(Building building)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();

        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.building_id=?");
            ps.setInt(1, building.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));

            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for building", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }
    
    public static List<MobileDeviceShell> getMobileDevicesForDepartment(Department department)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();

        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.department_id=?");
            ps.setInt(1, department.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));

            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for department", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }

    public static MobileDeviceShell getMobileDevicesByUdid(String udid)
    {
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        MobileDeviceShell shell = null;

        // -1 means no row was found. The shell then stays null, and null is what gets passed on
        // and returned.
        int buildingId = -1;
        int departmentId = -1;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.udid=?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);

                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices by UDID", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(shell, buildingId, departmentId);
        return shell;
    }

    public List<MobileDevice> getMobileDevicesBySimpleSearch(final Site currentSite, List<String> searchTerms)
    {
        List<MobileDevice> matchingDevices = new ArrayList<MobileDevice>();

        // An empty term list lists all devices through the cache. Any terms run a direct query
        // against the denormalized table.
        if (searchTerms.isEmpty())
        {
            matchingDevices = objectManager.getItems(new CRUDObjectsSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    // Without a site every cached device matches. With a site, only devices whose
                    // ID is in the site's device ID list match.
                    if (currentSite == null)
                    {
                        return true;
                    }

                    return currentSite.getMobileDeviceIDs().contains(object.getID());
                }
            }, new CRUDObjectsRequest<MobileDevice>()
            {
                @Override
                public List<MobileDevice> requestObjects(List<MobileDevice> objectsInCache)
                {
                    String SQL_STRING = "SELECT * FROM mobile_devices_denormalized ";

                    // When a site is given, the query is limited to that site's device IDs, and
                    // the cache contents are not used to exclude rows.
                    if (currentSite != null)
                    {
                        SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " ";
                    }
                    else if (!objectsInCache.isEmpty())
                    {
                        List<Integer> ids = new ArrayList<Integer>();
                        for (MobileDevice md : objectsInCache)
                        {
                            ids.add(md.getID());
                        }
                        SQL_STRING += "WHERE mobile_device_id NOT IN " + ids.toString().replace('[', '(').replace(']', ')');
                    }

                    SQL_STRING += "ORDER BY display_name";

                    Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
                    Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    try
                    {
                        ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                        rs = DataSource.executeQuery(ps);

                        while (rs.next())
                        {
                            // New devices are appended to the list that was passed in. Building
                            // and department are filled in for the whole list, so cached entries
                            // whose IDs have no entry in the maps are passed through as well.
                            objectsInCache.add(createMobileDeviceFromDenormalizedRecord(rs));
                            mobileDeviceBuildingIds.put(getMobileDeviceIdFromResultSet(rs), getBuildingIdFromResultSet(rs));
                            mobileDeviceDepartmentIds.put(getMobileDeviceIdFromResultSet(rs), getDepartmentIdFromResultSet(rs));
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("getMobileDevicesBySimpleSearch1", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }

                    populateBuildingAndDepartment(objectsInCache, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);

                    return objectsInCache;
                }

                @Override
                public Comparator<MobileDevice> getComparator()
                {
                    return new Comparator<MobileDevice>()
                    {
                        @Override
                        public int compare(MobileDevice o1, MobileDevice o2)
                        {
                            // Names that are the same reference, including both being null, count
                            // as equal. Otherwise a null name sorts after every non-null name, and
                            // the rest are compared in natural string order.
                            if (o1.getName() == o2.getName())
                            {
                                return 0;
                            }
                            if (o1.getName() == null)
                            {
                                return 1;
                            }
                            if (o2.getName() == null)
                            {
                                return -1;
                            }
                            return o1.getName().compareTo(o2.getName());
                        }
                    };
                }
            });
        }
        else
        {
            List<String> simpleSearchColumns = new ArrayList<String>();
            simpleSearchColumns.add("display_name");
            simpleSearchColumns.add("udid");
            simpleSearchColumns.add("asset_tag");
            simpleSearchColumns.add("serial_number");
            simpleSearchColumns.add("wifi_mac_address");
            simpleSearchColumns.add("bluetooth_mac_address");
            simpleSearchColumns.add("username");
            simpleSearchColumns.add("realname");
            simpleSearchColumns.add("email");
            simpleSearchColumns.add("room");
            simpleSearchColumns.add("position");
            simpleSearchColumns.add("building_name");
            simpleSearchColumns.add("department_name");
            simpleSearchColumns.add("phone");
            simpleSearchColumns.add("phone_number");
            simpleSearchColumns.add("iccid");
            simpleSearchColumns.add("imei");
            simpleSearchColumns.add("meid");
            simpleSearchColumns.add("ip_address");

            Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
            Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM mobile_devices_denormalized WHERE ");

                // The site restriction is ANDed in front of the term clause, so the term clause
                // alone decides which rows match within the site.
                if (currentSite != null)
                {
                    sql.append("mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " AND ");
                }

                SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);
                ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
                int index = 1;

                for (String searchTerm : searchTerms)
                {
                    // Existing LIKE wildcards in the term are encoded first, and only then is "*"
                    // turned into "%". Doing it in the other order would encode the user's own
                    // wildcards too, so the "*" would stop matching anything.
                    if (searchTerm.contains("*"))
                    {
                        searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
                    }

                    // The binding order here must match the placeholders that
                    // SQLUtils.appendWhereClause wrote: one per column for each term, with terms
                    // in list order and columns in simpleSearchColumns order. For example, 2 terms
                    // and 19 columns give 38 parameters. A leading "-" marks a negative term and
                    // is stripped before binding, so only the bare text is matched.
                    boolean negative = searchTerm.startsWith("-");

                    if (negative)
                    {
                        searchTerm = searchTerm.substring(1);
                    }

                    for (String column : simpleSearchColumns)
                    {
                        // MAC address columns get the term with "." changed to ":" and
                        // upper-cased, so "aa.bb" is bound as "AA:BB". Every other column gets the
                        // term unchanged.
                        if (column.contains("mac_address"))
                        {
                            ps.setString(index++, searchTerm.replace('.', ':').toUpperCase());
                        }
                        else
                        {
                            ps.setString(index++, searchTerm);
                        }
                    }
                }

                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    MobileDevice device = createMobileDeviceFromDenormalizedRecord(rs);
                    mobileDeviceBuildingIds.put(device.getID(), getBuildingIdFromResultSet(rs));
                    mobileDeviceDepartmentIds.put(device.getID(), getDepartmentIdFromResultSet(rs));
                    matchingDevices.add(device);
                    // Every match is also handed to the shared cache, so later lookups by ID or
                    // name can be served from memory.
                    objectManager.readItem(device);
                }
            }
            catch (Exception e)
            {
                jamfLog.error("getMobileDevicesBySimpleSearch2", e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
            populateBuildingAndDepartment(matchingDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);
        }
        return matchingDevices;
    }

    public static List<MobileDeviceHTMLResponse.SearchResultCategory> getMobileDevicesByAppSearch(final Site currentSite, final List<String> searchTerms, final List<String> searchVersions)
    {
        List<MobileDeviceHTMLResponse.SearchResultCategory> results = new ArrayList<MobileDeviceHTMLResponse.SearchResultCategory>();

        // An empty term list returns an empty result without touching the database.
        if (searchTerms.isEmpty())
        {
            return results;
        }

        // The last report ID of each device is collected, and only installed applications from
        // those reports are searched.
        List<Integer> reportIDs = new ArrayList<Integer>();
        String SQL_STRING = "SELECT last_report_id FROM mobile_devices_denormalized ";
        if (currentSite != null)
        {
            SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement();
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                reportIDs.add(rs.getInt("last_report_id"));
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        Map<String, MobileDeviceHTMLResponse.SearchResultCategory> appsWithReportIDs = new HashMap<String, MobileDeviceHTMLResponse.SearchResultCategory>();

        // With no reports the application query is skipped, so the result is empty.
        if (!reportIDs.isEmpty())
        {
            StringBuffer sql = new StringBuffer("SELECT report_id, application_name, application_version, application_short_version  FROM mobile_device_installed_applications WHERE report_id IN %batch% AND ");

            // The predicate wraps every term in one group. Terms are joined by OR, except a term
            // starting with "-", which is joined by AND. For example, terms "Safari" and "-Game"
            // give "(Safari-pred OR Game-pred)" with AND in place of OR for the negative one.
            sql.append("(");
            boolean firstTerm = true;
            for (String s : searchTerms)
            {
                boolean negative = s.startsWith("-");
                if (!firstTerm)
                {
                    sql.append(negative ? " AND " : " OR ");
                }
                sql.append("(");
                sql.append(SQLUtils.getSearchPredicate("application_name", s));
                // Version predicates are added only for non-negative terms, so a negative term is
                // never narrowed by version. The prepare step below depends on this same rule to
                // bind the right number of parameters.
                if (!searchVersions.isEmpty() && !negative)
                {
                    sql.append(" AND ");
                    sql.append("(");
                    boolean firstVersion = true;
                    for (String v : searchVersions)
                    {
                        boolean negativeVersion = v.startsWith("-");
                        if (!firstVersion)
                        {
                            sql.append(negativeVersion ? " AND " : " OR ");
                        }
                        sql.append(SQLUtils.getSearchPredicate("application_version", v));
                        firstVersion = false;
                    }
                    sql.append(")");
                }
                sql.append(")");
                firstTerm = false;
            }

            sql.append(")");

            try
            {
                // The report IDs are bound in batches through the %batch% token, which keeps each
                // IN list bounded however many devices there are.
                DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>()
                {
                    @Override
                    public void prepare(PreparedStatement ps) throws SQLException
                    {
                        // This binding must follow the exact shape of the predicate built above:
                        // one value per term, plus one per version for each non-negative term. For
                        // example, terms "Safari" and "-Game" with version "1.*" bind "Safari",
                        // "1.%", "Game", which is 3 parameters. A leading "-" is stripped and "*"
                        // becomes "%". No other LIKE characters are encoded here.
                        int index = 1;
                        for (String s : searchTerms)
                        {
                            boolean negative = s.startsWith("-");
                            if (negative)
                            {
                                s = s.substring(1);
                            }

                            ps.setString(index++, s.replace('*', '%'));
                            if (!negative)
                            {
                                for (String v : searchVersions)
                                {
                                    if (v.startsWith("-"))
                                    {
                                        v = v.substring(1);
                                    }
                                    ps.setString(index++, v.replace('*', '%'));
                                }

                            }
                        }
                    }

                    @Override
                    public Void process(ResultSet rs) throws SQLException
                    {
                        MobileDeviceHTMLResponse.SearchResultCategory category = new MobileDeviceHTMLResponse.SearchResultCategory();
                        category.setName(rs.getString("application_name"));
                        category.setVersion(rs.getString("application_version"));
                        category.setShortVersion(rs.getString("application_short_version"));

                        // Rows are grouped by the category's full name. When a name was seen
                        // before, the existing category is reused so its report IDs build up in
                        // one place instead of being split across duplicates.
                        if (appsWithReportIDs.containsKey(category.getFullName()))
                        {
                            category = appsWithReportIDs.get(category.getFullName());
                        }
                        else
                        {
                            appsWithReportIDs.put(category.getFullName(), category);
                        }

                        category.getReportIDs().add(rs.getInt("report_id"));
                        return null;
                    }
                });
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
            }
        }

        // Each category is turned into device IDs through its report IDs, with one batched lookup
        // per category.
        for (String appName : appsWithReportIDs.keySet())
        {
            MobileDeviceHTMLResponse.SearchResultCategory category = appsWithReportIDs.get(appName);
            category.getMobileDeviceIDs().addAll(lookupMobileDeviceIDsFromReportIDs(category.getReportIDs()));
            results.add(category);
        }

        return results;
    }

    // Maps report IDs to the devices whose last report they are. Report IDs that are no device's
    // last report produce nothing.
    public static List<Integer> lookupMobileDeviceIDsFromReportIDs(List<Integer> ids)
    {
        return DataSource.batchSelect("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE last_report_id IN %batch%", ids, new DataSource.BatchSelector<Integer>()
        {
            @Override
            public Integer process(ResultSet rs) throws SQLException
            {
                return rs.getInt("mobile_device_id");
            }
        });
    }

    /**
     * Get the mobile device with the given ID from the cache, loading it when it is not cached yet.
     * Returns null for a negative ID.
     */
    public MobileDevice getMobileDeviceByID(final int id)
    {
        // Negative IDs return null without consulting the cache. The -1 used for unparsable
        // strings therefore never reaches the database through this method.
        if (id > -1)
        {
            CRUDObjectSelector<MobileDevice> selectName = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    return object.getID() == id;
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_ID;
                }

                @Override
                public int getHashKey()
                {
                    // The hash key is the ID itself and matches HASH_BY_ID, so a cached device is
                    // found without scanning.
                    return id;
                }
            };

            CRUDObjectRequest<MobileDevice> requestName = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    return getDevice(id);
                }
            };

            return objectManager.getItem(selectName, requestName);
        }
        return null;
    }

    /**
     * Get the shell of the mobile device with the given ID.  An ID that is not a number is looked up as -1.
     */
    public MobileDeviceShell getMobileDeviceByID(String StringID)
    {
        int id = -1;
        try
        {
            // Input that does not parse leaves id at -1, and the lookup is made with that value.
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
            //Not a number; id stays -1
        }

        return getDeviceShell(id);
    }

    public MobileDeviceShell getMobileDeviceByName(final String name)
    {
        // A null or empty name returns null without a lookup.
        if (StringUtils.isNotEmpty(name))
        {
            CRUDObjectSelector<MobileDevice> selectName = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    return object.getName().equals(name);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_NAME;
                }

                @Override
                public int getHashKey()
                {
                    // The key must be name.hashCode() to agree with HASH_BY_NAME. The matches
                    // check then filters out collisions, using an exact, case-sensitive
                    // comparison.
                    return name.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> requestName = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;

                    try
                    {
                        // The row is found by exact display_name. If several devices share the
                        // name, only the first row is used.
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.display_name = ?";

                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, name);

                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by name \"" + name + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }

                    // On no match or on error, building and department stay -1 and null is
                    // returned and cached nothing.
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            return objectManager.getItem(selectName, requestName);
        }
        return null;
    }
    
    
}
