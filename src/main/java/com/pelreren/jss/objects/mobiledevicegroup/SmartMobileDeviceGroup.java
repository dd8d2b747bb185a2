package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A mobile device group whose members are the devices matching its criteria
 * (smart_mobile_device_group_criteria).
 */
public class SmartMobileDeviceGroup extends MobileDeviceGroup
{
    private static final Logger jamfLog = Logger.getLogger(SmartMobileDeviceGroup.class);
    private static final String BASE_TABLE = "mobile_devices_denormalized";

    private boolean smart = true;
    /** Criteria added to a group not stored yet; the helper stores them when it creates the group. */
    private final List<ReconField> criteria = new ArrayList<ReconField>();

    public SmartMobileDeviceGroup()
    {
        super();
    }

    public SmartMobileDeviceGroup(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        super.init();
        privilegeCreate = "Create Smart Mobile Device Groups";
        privilegeRead = "Read Smart Mobile Device Groups";
        privilegeUpdate = "Update Smart Mobile Device Groups";
        privilegeDelete = "Delete Smart Mobile Device Groups";
        humanReadableName = "Smart Mobile Device Group";
        humanReadableNamePlural = "Smart Mobile Device Groups";
    }

    @Override
    public boolean isSmart()
    {
        return smart;
    }

    public void setSmart(boolean smart)
    {
        this.smart = smart;
    }

    public void addCriteria(ReconField rf)
    {
        criteria.add(rf);
    }

    /** Stores the added criteria of a newly created group, each at the priority of its index. */
    void saveCriteria()
    {
        for (ReconField rf : criteria)
        {
            DataSource.runQuery("INSERT INTO smart_mobile_device_group_criteria (mobile_device_group_id, priority, search_field, search_type, criteria, and_or, opening_paren, closing_paren) VALUES (?,?,?,?,?,?,?,?)", jamfLog,
                getID(), rf.getIndex(), rf.getName(), rf.getSearchType(), rf.getCriteria(), rf.getAndOr(), rf.isOpeningParen() ? 1 : 0, rf.isClosingParen() ? 1 : 0);
        }
    }

    /** Stores the devices matching the criteria now as the members. */
    public void recalculateMembership()
    {
        List<Integer> members = findMatchingDevices(null);
        DataSource.runQuery("DELETE FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", jamfLog, getID());
        for (Integer deviceID : members)
        {
            DataSource.runQuery("INSERT INTO mobile_device_group_memberships (mobile_device_group_id, mobile_device_id) VALUES (?,?)", jamfLog, getID(), deviceID);
        }
    }

    /**
     * The devices matching the criteria, or just the given device if it matches. The criteria are
     * taken in priority order, each joined to the ones before by its and/or and grouped by its
     * parentheses, over the inventory table of its field; criteria whose field is unknown are left
     * out.
     */
    List<Integer> findMatchingDevices(Integer onlyDeviceID)
    {
        StringBuilder where = new StringBuilder();
        Set<String> tables = new LinkedHashSet<String>();
        List<String> params = new ArrayList<String>();
        List<Integer> matches = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Fills the field lookup used by getField below on first use.
            ReconFieldHelper.getReconFieldsForMobileDeviceSearches();
            ps = DataSource.prepareStatementForExecuteQuery("SELECT search_field, search_type, criteria, and_or, opening_paren, closing_paren FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=? ORDER BY priority");
            ps.setInt(1, getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                ReconField rf = ReconFieldHelper.getField(rs.getString("search_field"), ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
                if (rf == null || rf.getDatabaseTable() == null || rf.getDatabaseFields().isEmpty())
                {
                    jamfLog.warn("Skipping unknown criterion " + rs.getString("search_field") + " of mobile device group " + getID());
                    continue;
                }
                tables.add(rf.getDatabaseTable());
                if (where.length() > 0)
                {
                    where.append("or".equalsIgnoreCase(rs.getString("and_or")) ? " OR " : " AND ");
                }
                String searchType = rs.getString("search_type");
                where.append(rs.getInt("opening_paren") == 1 ? "(" : "");
                where.append(condition(rf.getDatabaseTable() + "." + rf.getDatabaseFields().get(0), searchType));
                where.append(rs.getInt("closing_paren") == 1 ? ")" : "");
                params.add(isLike(searchType) ? "%" + rs.getString("criteria") + "%" : rs.getString("criteria"));
            }
            DataSource.closeResultSet(ps, rs);
            rs = null;

            StringBuilder sql = new StringBuilder("SELECT DISTINCT " + BASE_TABLE + ".mobile_device_id FROM " + BASE_TABLE);
            for (String table : tables)
            {
                if (!BASE_TABLE.equals(table))
                {
                    sql.append(" LEFT JOIN ").append(table).append(" ON ").append(table).append(".mobile_device_id = ").append(BASE_TABLE).append(".mobile_device_id");
                }
            }
            sql.append(" WHERE ").append(BASE_TABLE).append(".is_managed=1");
            if (onlyDeviceID != null)
            {
                sql.append(" AND ").append(BASE_TABLE).append(".mobile_device_id=?");
            }
            if (where.length() > 0)
            {
                sql.append(" AND (").append(where).append(")");
            }
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            int index = 1;
            if (onlyDeviceID != null)
            {
                ps.setInt(index++, onlyDeviceID);
            }
            for (String param : params)
            {
                ps.setString(index++, param);
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                matches.add(rs.getInt(1));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error evaluating the criteria of mobile device group " + getID(), e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return matches;
    }

    private static boolean isLike(String searchType)
    {
        return "like".equalsIgnoreCase(searchType) || "not like".equalsIgnoreCase(searchType) || "has".equalsIgnoreCase(searchType) || "does not have".equalsIgnoreCase(searchType);
    }

    /**
     * The SQL test of one criterion on a column, with its value as the one parameter.
     */
    private static String condition(String column, String searchType)
    {
        String type = searchType == null ? "is" : searchType.toLowerCase();
        switch (type)
        {
            case "is not":
                return "(" + column + " IS NULL OR " + column + " <> ?)";
            case "like":
            case "has":
                return column + " LIKE ?";
            case "not like":
            case "does not have":
                return "(" + column + " IS NULL OR " + column + " NOT LIKE ?)";
            case "more than":
            case "greater than":
                return column + " > ?";
            case "less than":
                return column + " < ?";
            default:
                return column + " = ?";
        }
    }
}
