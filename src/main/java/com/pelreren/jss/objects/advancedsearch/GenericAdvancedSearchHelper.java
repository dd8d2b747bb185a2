/*
 * Turns a list of inventory criteria into one SELECT DISTINCT over a search type's main table, and
 * runs such SQL to collect IDs. buildSql sorts the criteria by index and maps each to a condition.
 * A group criterion becomes a membership subquery; any other becomes a comparison on the field
 * that ReconFieldHelper finds for it. Every table those fields live in is LEFT JOINed on the
 * type's ID column, and the type's base condition and an optional single-ID limit are added.
 * SearchType holds the table and column names for mobile devices and users, and lookupMemberships
 * reads the first column of each row as an int.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds the SQL text that selects the objects matching a list of criteria, and runs it. The
 * criteria are joined in their order, each by its and/or and grouped by its parentheses; every
 * criterion is tested on the first database field of its inventory field. Values are written
 * into the text through EncodingUtils.encodeSql.
 */
public class GenericAdvancedSearchHelper
{
    private static final Logger jamfLog = Logger.getLogger(GenericAdvancedSearchHelper.class);

    /** What a search finds: its inventory fields, main table and group tables. */
    public enum SearchType
    {
        /**
         * Mobile device searches only ever see rows with is_managed=1; user searches have no base
         * condition (null), so nothing is added for them.
         */
        MOBILE_DEVICE(ReconFieldHelper.ReconFieldType.MOBILE_DEVICE, "mobile_devices_denormalized", "mobile_device_id", "is_managed=1",
                "Mobile Device Group", "mobile_device_groups", "mobile_device_group", "mobile_device_group_memberships"),
        USER(ReconFieldHelper.ReconFieldType.USER, "user_object", "user_object_id", null,
                "User Group", "user_object_groups", "user_object_group", "user_object_group_memberships");

        private final ReconFieldHelper.ReconFieldType fieldType;
        private final String table;
        private final String idColumn;
        private final String baseCondition;
        private final String groupField;
        private final String groupTable;
        /**
         * Prefix for the group columns, e.g. mobile_device_group gives mobile_device_group_id and
         * mobile_device_group_name.
         */
        private final String groupColumnPrefix;
        private final String membershipTable;

        SearchType(ReconFieldHelper.ReconFieldType fieldType, String table, String idColumn, String baseCondition, String groupField,
                String groupTable, String groupColumnPrefix, String membershipTable)
        {
            this.fieldType = fieldType;
            this.table = table;
            this.idColumn = idColumn;
            this.baseCondition = baseCondition;
            this.groupField = groupField;
            this.groupTable = groupTable;
            this.groupColumnPrefix = groupColumnPrefix;
            this.membershipTable = membershipTable;
        }

        public String getGroupField()
        {
            return groupField;
        }
    }

    private final SearchType type;

    private GenericAdvancedSearchHelper(SearchType type)
    {
        this.type = type;
    }

    /**
     * Makes a new instance on each call; it holds nothing but the type.
     */
    public static GenericAdvancedSearchHelper getInstance(SearchType type)
    {
        return new GenericAdvancedSearchHelper(type);
    }

    /**
     * The SQL selecting the IDs of the objects matching the criteria; with onlyID the search is
     * kept to that one object. No criteria match every object. Criteria of unknown fields are left
     * out.
     */
    public String buildSql(List<ReconField> criteria, Integer onlyID)
    {
        String id = type.table + "." + type.idColumn;
        // A linked set, so each table is joined once, in the order its fields are first used.
        Set<String> tables = new LinkedHashSet<String>();
        StringBuilder where = new StringBuilder();
        // Opening parentheses of skipped criteria that are not yet written; they are put before
        // the next kept condition, so the grouping survives the skip.
        int pendingOpens = 0;
        // A fresh ArrayList is what gets sorted, not the caller's list.
        List<ReconField> sorted = ReconFieldHelper.sortByIndex(new ArrayList<ReconField>(criteria));
        // Fills the field lookup of getField on first use.
        ReconFieldHelper.initializeReconFields();
        for (ReconField rf : sorted)
        {
            String condition;
            // Group criteria need no field lookup; they test membership in the named group.
            if (type.groupField.equals(rf.getName()))
            {
                condition = groupCondition(id, rf);
            }
            else
            {
                ReconField field = ReconFieldHelper.getField(rf.getName(), type.fieldType);
                // A field with no table or database column can't be tested, so its criterion is
                // dropped but its parentheses are still counted.
                if (field == null || field.getDatabaseTable().isEmpty() || field.getDatabaseFields().isEmpty())
                {
                    jamfLog.warn("Skipping criterion on unknown field " + rf.getName());
                    if (rf.isOpeningParen())
                    {
                        pendingOpens++;
                    }
                    if (rf.isClosingParen())
                    {
                        // A closing parenthesis with no pending open belongs to a group opened by
                        // an earlier kept condition, so it is written at once. Example: "(X" kept
                        // and "Y)" skipped give "(x='...')".
                        if (pendingOpens > 0)
                        {
                            pendingOpens--;
                        }
                        else
                        {
                            where.append(")");
                        }
                    }
                    continue;
                }
                tables.add(field.getDatabaseTable());
                // Only the first database field is tested, even when the inventory field maps to
                // several.
                condition = condition(field.getDatabaseTable() + "." + field.getDatabaseFields().get(0), rf.getSearchType(), rf.getCriteria());
            }
            // The and/or of the first kept criterion is ignored, since nothing comes before it.
            // Example: "OS is 9" then "or model has pad" give "t.os='9' OR t.model LIKE '%pad%'".
            if (where.length() > 0)
            {
                where.append("or".equalsIgnoreCase(rf.getAndOr()) ? " OR " : " AND ");
            }
            // Any parentheses owed from skipped criteria come after the joining word and before
            // this condition's own parenthesis.
            for (; pendingOpens > 0; pendingOpens--)
            {
                where.append("(");
            }
            where.append(rf.isOpeningParen() ? "(" : "").append(condition).append(rf.isClosingParen() ? ")" : "");
        }

        // DISTINCT is needed because a joined table can hold several rows for one object.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT " + id + " FROM " + type.table);
        for (String table : tables)
        {
            if (!table.equals(type.table))
            {
                // Each joined table must carry the ID column under the main table's column name. A
                // LEFT JOIN keeps objects that have no row there, so "is not" and "does not have"
                // can match the NULLs.
                sql.append(" LEFT JOIN ").append(table).append(" ON ").append(table).append(".").append(type.idColumn).append("=").append(id);
            }
        }
        // WHERE 1=1 lets each later part start with AND, whichever parts are present.
        sql.append(" WHERE 1=1");
        if (type.baseCondition != null)
        {
            // Example for mobile devices with no criteria and onlyID 7: "SELECT DISTINCT
            // mobile_devices_denormalized.mobile_device_id FROM mobile_devices_denormalized WHERE
            // 1=1 AND mobile_devices_denormalized.is_managed=1 AND
            // mobile_devices_denormalized.mobile_device_id=7".
            sql.append(" AND ").append(type.table).append(".").append(type.baseCondition);
        }
        if (onlyID != null)
        {
            // Written as an int, so it needs no quoting.
            sql.append(" AND ").append(id).append("=").append(onlyID.intValue());
        }
        if (where.length() > 0)
        {
            // The criteria go inside one pair of parentheses, so their ORs can't bind with the
            // base and ID conditions.
            sql.append(" AND (").append(where).append(")");
        }
        return sql.toString();
    }

    /** Membership of another group, by that group's name. */
    private String groupCondition(String id, ReconField rf)
    {
        // Example for mobile devices and criterion "Lab": "... IN (SELECT m.mobile_device_id FROM
        // mobile_device_group_memberships m JOIN mobile_device_groups g ON
        // g.mobile_device_group_id=m.mobile_device_group_id WHERE
        // g.mobile_device_group_name='Lab')".
        String members = id + " IN (SELECT m." + type.idColumn + " FROM " + type.membershipTable + " m JOIN " + type.groupTable + " g ON g."
                + type.groupColumnPrefix + "_id=m." + type.groupColumnPrefix + "_id WHERE g." + type.groupColumnPrefix + "_name='"
                + EncodingUtils.encodeSql(rf.getCriteria()) + "')";
        // Any search type other than "not member of" (in any case) is taken as membership.
        return "not member of".equalsIgnoreCase(rf.getSearchType()) ? "NOT " + members : members;
    }

    private static String condition(String column, String searchType, String criteria)
    {
        // Null criteria are compared as the empty string.
        String value = EncodingUtils.encodeSql(criteria == null ? "" : criteria);
        // A null search type means "is"; lowercasing makes the match ignore case.
        String type = searchType == null ? "is" : searchType.toLowerCase();
        switch (type)
        {
            case "is not":
                // The negative tests also accept NULL, because in SQL a plain <> or NOT LIKE is
                // not true on NULL.
                return "(" + column + " IS NULL OR " + column + "<>'" + value + "')";
            case "like":
            case "has":
                // The value is wrapped in % on both sides, so it matches anywhere in the column's
                // text.
                return column + " LIKE '%" + value + "%'";
            case "not like":
            case "does not have":
                return "(" + column + " IS NULL OR " + column + " NOT LIKE '%" + value + "%')";
            case "more than":
            case "greater than":
                // Values are always compared as quoted strings; how a column compares with a
                // string is left to the database.
                return column + ">'" + value + "'";
            case "less than":
                return column + "<'" + value + "'";
            case "greater than or equal":
                return column + ">='" + value + "'";
            case "less than or equal":
                return column + "<='" + value + "'";
            default:
                // "is", and any search type not listed above, fall through to equality.
                return column + "='" + value + "'";
        }
    }

    /** The IDs selected by SQL text from buildSql. */
    public List<Integer> lookupMemberships(String sql) throws MembershipCalculationException
    {
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The SQL text is run as it stands, with no bound parameters.
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Only the first column is read, as an int.
                ids.add(rs.getInt(1));
            }
        }
        catch (SQLException e)
        {
            // Any SQLException becomes MembershipCalculationException naming the search type, and
            // no partial list is returned.
            throw new MembershipCalculationException("Unable to look up the members of " + type, e);
        }
        finally
        {
            // Runs on success and on failure; ps or rs may still be null if preparing or executing
            // threw.
            DataSource.closeResultSet(ps, rs);
        }
        return ids;
    }
}
