/*
 * Implements the CRUDHelper operations for Policy against the policies table with plain SQL
 * through DataSource. Each boolean is written as 1 or 0, and only a stored 1 reads back as true.
 * getPolicies lists IDs sorted by name and loads each one through read, so a policy deleted in
 * between is left out. The frequency metric groups policies by execution_frequency using the base
 * class's list builder.
 */
package com.pelreren.jss.objects.policy;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores policies in the policies table.
 */
@Component
public class PolicyHelper extends CRUDHelper<Policy>
{
    private static final Logger jamfLog = Logger.getLogger(PolicyHelper.class);

    public PolicyHelper()
    {
        super(new Policy());
    }

    @Override
    protected boolean create(final Policy policy)
    {
        // runInsert passes the generated key to this callback, which writes it into the policy
        // before create returns.
        boolean created = DataSource.runInsert("INSERT INTO policies (name, trigger_checkin, update_inventory, all_computers, execution_frequency) VALUES (?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                policy.setID(id);
                return null;
            }
        }, policy.getName(), policy.isTriggerCheckin() ? 1 : 0, policy.isUpdateInventory() ? 1 : 0, policy.isAllComputers() ? 1 : 0, policy.getExecutionFrequency());
        // A new Policy starts with ID -1, so an insert that succeeds but never reports a key still
        // counts as a failure.
        return created && policy.getID() != -1;
    }

    /** Every policy, by name. */
    public static List<Policy> getPolicies()
    {
        // Sorted by name in SQL; the order holds because policies are read and appended one at a
        // time.
        List<Integer> ids = DataSource.runSelect("SELECT policy_id FROM policies ORDER BY name", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> found = new ArrayList<Integer>();
                while (rs != null && rs.next())
                {
                    found.add(rs.getInt("policy_id"));
                }
                return found;
            }
        });
        List<Policy> policies = new ArrayList<Policy>();
        // A helper instance is created because this method is static and read is an instance
        // method.
        PolicyHelper helper = new PolicyHelper();
        // A null from runSelect yields an empty list, and a policy that read returns as null is
        // skipped.
        for (Integer id : ids == null ? new ArrayList<Integer>() : ids)
        {
            Policy policy = helper.read(id);
            if (policy != null)
            {
                policies.add(policy);
            }
        }
        return policies;
    }

    /** The policy with this ID, or null. */
    @Override
    protected Policy read(int id)
    {
        // Selects every column, but only the six mapped below are used.
        return DataSource.runSelect("SELECT * FROM policies WHERE policy_id=?", jamfLog, new RsFunction<Policy>()
        {
            @Override
            public Policy apply(ResultSet rs) throws SQLException
            {
                if (rs == null || !rs.next())
                {
                    return null;
                }
                Policy policy = new Policy();
                policy.setID(rs.getInt("policy_id"));
                policy.setName(rs.getString("name"));
                policy.setTriggerCheckin(rs.getInt("trigger_checkin") == 1);
                policy.setUpdateInventory(rs.getInt("update_inventory") == 1);
                policy.setAllComputers(rs.getInt("all_computers") == 1);
                policy.setExecutionFrequency(rs.getString("execution_frequency"));
                return policy;
            }
        }, id);
    }

    @Override
    protected boolean update(Policy policy)
    {
        // Flags are written as 1 or 0 to match what read treats as true. The policy's ID must
        // already be set, because it selects the row to change.
        return DataSource.runQuery("UPDATE policies SET name=?, trigger_checkin=?, update_inventory=?, all_computers=?, execution_frequency=? WHERE policy_id=?", jamfLog,
            policy.getName(), policy.isTriggerCheckin() ? 1 : 0, policy.isUpdateInventory() ? 1 : 0, policy.isAllComputers() ? 1 : 0, policy.getExecutionFrequency(), policy.getID());
    }

    @Override
    protected boolean delete(Policy policy)
    {
        // Deletes by ID alone and returns whatever runQuery reports.
        return DataSource.runQuery("DELETE FROM policies WHERE policy_id=?", jamfLog, policy.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Each distinct execution_frequency becomes one entry with its count, under the aliases
        // metricType and cnt.
        return buildFrequencyDistributionList("SELECT execution_frequency AS metricType, COUNT(*) AS cnt FROM policies GROUP BY execution_frequency");
    }
}
