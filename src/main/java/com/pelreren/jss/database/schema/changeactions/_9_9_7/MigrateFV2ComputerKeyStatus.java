/*
 * Raises individual_key_verified by one for the FileVault 2 keys of computers that reported after
 * the 9.97 schema change. It then copies each key's new value into computers_denormalized and
 * recalculates smart computer groups that use the 'FileVault 2 Individual Key Validation'
 * criterion. The first query yields key ids and a key-to-computer map, which feed the two update
 * helpers. The helpers must run in that order, because the copy reads the raised value. A failed
 * query sets the result to false, but later steps still run with whatever was collected; the
 * helpers only log their errors and never change the result.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computergroup.SmartComputerGroup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@VersionChange(version = "9.97", order = VersionActionOrder.AFTER_HELPERS)
public class MigrateFV2ComputerKeyStatus extends DatabaseVersionAction
{
	private Logger jamfLog = Logger.getLogger(MigrateFV2ComputerKeyStatus.class);

	@Override
	public boolean process()
	{
		List<Integer> fv2ComputerKeyIdsToUpdate = new ArrayList<Integer>();
		Map<Integer, Integer> computerIdsToUpdate = new HashMap<Integer, Integer>();
		boolean output = true;
		PreparedStatement ps = null;
		ResultSet rs = null;

		// Grab all computers that reported after the schema change and have FV2ComputerKeys to update
		try
		{
			// Only keys of computers that reported after the 9.97 schema change are chosen.
			// Joining db_schema_information without a join condition can return a key once per
			// matching version row; DISTINCT keeps one row per key, so the list holds each id
			// once and the UPDATE adds 1 once.
			String SQL_STRING = "SELECT DISTINCT ck.id, cd.computer_id FROM computers_denormalized cd JOIN file_vault_2_computer_key ck ON cd.computer_id = ck.computer_id JOIN db_schema_information dsi WHERE dsi.version_change_date_epoch < cd.last_report_date_epoch AND dsi.version IN ('9.97.1480626545.c', '9.97')";

			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				fv2ComputerKeyIdsToUpdate.add(rs.getInt("id"));
				// Keyed by key id, so each key maps to its own computer. A computer with two keys
				// appears under both key ids.
				computerIdsToUpdate.put(rs.getInt("id"), rs.getInt("computer_id"));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error retrieving FV2ComputerKey ids", e);
			output = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// Runs even after a failed query, using only the rows read before the failure.
		updateFV2ComputerKeyStatusValues(fv2ComputerKeyIdsToUpdate);
		// Must come after the line above, since its subquery copies individual_key_verified after
		// the increment.
		updateComputerIdValidStatusValues(computerIdsToUpdate);

		// Grab smart computer groups to recalculate
		List<SmartComputerGroup> smartComputerGroups = new ArrayList<SmartComputerGroup>();
		try
		{
			// The db_schema_information join has no condition except the version filter, so groups
			// come back only when a 9.97 version row exists. The search_field filter picks groups
			// whose criteria test individual key validation.
			String SQL_STRING = "select cg.computer_group_id from computer_groups cg join smart_computer_group_criteria scgc ON cg.computer_group_id = scgc.computer_group_id JOIN db_schema_information dsi where search_field = 'FileVault 2 Individual Key Validation' AND dsi.version IN ('9.97.1480626545.c', '9.97')";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				// A group that is not a SmartComputerGroup throws ClassCastException, which ends
				// this loop. Groups already added are still recalculated below.
				smartComputerGroups.add((SmartComputerGroup) ComputerGroupHelper.getComputerGroupByID(rs.getInt("computer_group_id")));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error retrieving SmartComputerGroups to recalculate", e);
			output = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		for (SmartComputerGroup smartComputerGroup : smartComputerGroups)
		{
			smartComputerGroup.recalculateMembership();
			jamfLog.info("Identified the following Smart Computer Group as out of sync so we will be recalculating membership: " + smartComputerGroup.getName());
		}

		return output;
	}

	// Method to just add one to the integer value
	private void updateFV2ComputerKeyStatusValues(List<Integer> fv2ComputerKeyIdsToUpdate)
	{
		PreparedStatement ps = null;
		try
		{
			// A key already at 4 is left as it is; a key at 2 becomes 3.
			String SQL_STRING = "UPDATE file_vault_2_computer_key SET individual_key_verified = individual_key_verified + 1 WHERE id = ? AND individual_key_verified <> 4";

			for (Integer id : fv2ComputerKeyIdsToUpdate)
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, id);
				DataSource.execute(ps);
				jamfLog.info("Identified the following FV2ComputerKey status as invalid so we will be adding a one to the value to correct it: " + id);
			}
		}
		catch (Exception e)
		{
			// The try wraps the whole loop, so an exception skips all the ids after the failing
			// one.
			jamfLog.error("Error updating the FV2ComputerKey Status values", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Keep the computer's recovery key status in sync with the individual key status
	private void updateComputerIdValidStatusValues(Map<Integer, Integer> computerIdsToUpdate)
	{
		PreparedStatement ps = null;
		try
		{
			// One prepared statement is reused for every entry. Parameters 2 and 3 both take the
			// computer id, which limits the subquery to a key of that computer and the update to
			// that computer's row.
			String SQL_STRING = "UPDATE computers_denormalized SET file_vault_2_recovery_key_valid = (SELECT individual_key_verified FROM file_vault_2_computer_key WHERE id = ? AND computer_id = ?) WHERE computer_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);

			for (Map.Entry<Integer, Integer> fv2ComputerKeyComputerId : computerIdsToUpdate.entrySet())
			{
				Integer fv2ComputerKeyId = fv2ComputerKeyComputerId.getKey();
				Integer computerId = fv2ComputerKeyComputerId.getValue();
				ps.setInt(1, fv2ComputerKeyId);
				ps.setInt(2, computerId);
				ps.setInt(3, computerId);

				ps.addBatch();

				jamfLog.info("Identified the following Computer recovery key status as invalid so we will be adding a one to the value to correct it: " + computerId);
			}
			// All entries added in the loop are sent together as one batch.
			DataSource.executeBatch(ps);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating the Computer recovery key status values", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
}
