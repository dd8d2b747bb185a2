/*
 * Holds a smart computer group and recomputes its members from its stored criteria.
 * recalculateMembership reads the criteria rows in index order and turns each into one SQL test
 * with a single placeholder. It left-joins every inventory table those tests name to the base
 * table, then replaces the group's rows in computer_group_computers with the computers found. The
 * in-memory criteria list exists only for SmartComputerGroupHelper to store on creation;
 * recalculation never reads it.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A computer group whose members are the computers matching its criteria
 * (smart_computer_group_criteria), kept in computer_group_computers.
 */
public class SmartComputerGroup extends ComputerGroup
{
    private static final Logger jamfLog = Logger.getLogger(SmartComputerGroup.class);
    /**
     * Every membership query selects from this table; any other criterion table is joined to it on
     * computer_id.
     */
    private static final String BASE_TABLE = "computers_denormalized";

    /**
     * True by default; a group set to false is stored with is_smart 0 and gets neither stored
     * criteria nor a membership run.
     */
    private boolean smart = true;
    /** Criteria added to a group not stored yet; the helper stores them when it creates the group. */
    private final List<ReconField> criteria = new ArrayList<>();

    /** A new group, not stored yet. */
    public SmartComputerGroup()
    {
        // The ID -1 marks a group not yet stored; the helper gives up if the ID is still -1 after
        // the insert.
        super(-1, "");
    }

    SmartComputerGroup(int id, String name)
    {
        super(id, name);
    }

    boolean isSmart()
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

    List<ReconField> getCriteria()
    {
        return criteria;
    }

    /**
     * Evaluates the criteria in index order, each joined to the ones before by its and/or, over the
     * inventory table of its field, and stores the matching computers as the members. Criteria
     * whose field is unknown are left out.
     */
    public void recalculateMembership()
    {
        StringBuilder where = new StringBuilder();
        // Ordered and free of duplicates, so each table is joined once, in the order the criteria
        // first name it.
        Set<String> tables = new LinkedHashSet<>();
        List<String> params = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT search_field, search_type, search_value, and_or FROM smart_computer_group_criteria WHERE computer_group_id = ? ORDER BY criteria_index");
            ps.setInt(1, getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                ReconField rf = ReconFieldHelper.getField(rs.getString("search_field"), ReconFieldHelper.ReconFieldType.COMPUTER);
                if (rf == null || rf.getDatabaseTable() == null || rf.getDatabaseFields().isEmpty())
                {
                    jamfLog.warn("Skipping unknown criterion " + rs.getString("search_field") + " of computer group " + getID());
                    continue;
                }
                tables.add(rf.getDatabaseTable());
                String column = rf.getDatabaseTable() + "." + rf.getDatabaseFields().get(0);
                // The first criterion's and_or is ignored, and no parentheses are added, so SQL
                // precedence decides: criteria A, then B with "or", then C with "and" give A OR B
                // AND C, which means A OR (B AND C). Any and_or other than "or" counts as AND.
                if (where.length() > 0)
                {
                    where.append("or".equalsIgnoreCase(rs.getString("and_or")) ? " OR " : " AND ");
                }
                where.append(condition(column, rs.getString("search_type")));
                // One value per criterion, in placeholder order; the LIKE types are wrapped, so
                // "has" with "Office" binds "%Office%".
                params.add(isLike(rs.getString("search_type")) ? "%" + rs.getString("search_value") + "%" : rs.getString("search_value"));
            }
            DataSource.closeResultSet(ps, rs);
            // Cleared so the finally block does not close the first result set a second time.
            rs = null;

            StringBuilder sql = new StringBuilder("SELECT DISTINCT " + BASE_TABLE + ".computer_id FROM " + BASE_TABLE);
            for (String table : tables)
            {
                if (!BASE_TABLE.equals(table))
                {
                    sql.append(" LEFT JOIN ").append(table).append(" ON ").append(table).append(".computer_id = ").append(BASE_TABLE).append(".computer_id");
                }
            }
            // With no usable criteria there is no WHERE clause, so every computer in the base
            // table becomes a member.
            if (where.length() > 0)
            {
                sql.append(" WHERE ").append(where);
            }
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            for (int i = 0; i < params.size(); i++)
            {
                ps.setString(i + 1, params.get(i));
            }
            rs = DataSource.executeQuery(ps);
            List<Integer> members = new ArrayList<>();
            while (rs.next())
            {
                members.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);
            rs = null;

            // The old members are deleted before the new ones are inserted, so the group's rows
            // are replaced rather than merged.
            ps = DataSource.prepareStatementForExecute("DELETE FROM computer_group_computers WHERE computer_group_id = ?");
            ps.setInt(1, getID());
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
            ps = DataSource.prepareStatementForExecute("INSERT INTO computer_group_computers (computer_group_id, computer_id) VALUES (?, ?)");
            for (Integer computerId : members)
            {
                ps.setInt(1, getID());
                ps.setInt(2, computerId);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so callers cannot tell whether the membership
            // was updated.
            jamfLog.error("Error recalculating the membership of computer group " + getID(), e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static boolean isLike(String searchType)
    {
        // These are the same four types that condition() turns into LIKE or NOT LIKE tests.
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
                // Rows with no value, such as a computer missing from a left-joined table, count
                // as not equal.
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
                // Covers "is" (which a null search type also becomes) and any unrecognised type.
                return column + " = ?";
        }
    }
}
