/*
 * Stores pending patch calculations in the patch_calculation_queue table and reads, updates and
 * deletes them. A row is identified by object type, object ID and entry time in epoch
 * milliseconds. insert records that time both in the row and in the returned object, so update and
 * delete can match the row later. addCalculationToQueue caps each object at two rows and folds
 * further requests into the newest one. SQL errors are logged, not thrown, so callers get null or
 * an empty list instead.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Instant;

public class PatchCalculationQueueHelper {
	
	private static Logger  jamfLog = Logger.getLogger(com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper.class);
	
	private static final PatchCalculationQueueHelper instance = new PatchCalculationQueueHelper();

	public static PatchCalculationQueueHelper getInstance() {
		return instance;
	}

	private PatchCalculationQueueHelper() {
	}

	/**
	 * Adds a calculation to the queue, or flags the newest queued calculation for a full recalculation
	 * when the maximum number of calculations for the object is already queued.
	 */
	public PatchCalculationQueue addCalculationToQueue(int object_type, int object_id, boolean fullCalculationRequired) {
		
		// The rows come back oldest first, so the last element is the newest; an SQL error yields
		// an empty list and therefore an insert.
		List<PatchCalculationQueue> existingCalcs = getQueuedForObjectAndId(object_type, object_id);

		//Insert a new calculation in the queued list.
		if(existingCalcs.size() <= 1) {
			// With zero or one row present a new row is added, so an object can reach two rows.
			// Example: with one row queued, a second request inserts; a third request then finds
			// two rows and takes the else branch.
			return insert(object_type, object_id, fullCalculationRequired);
		} else {
			jamfLog.debug("Maximum calculation already exist, checking to see if full recalculation was requested");
			// Last calc is always the newest.
			PatchCalculationQueue lastCalc = existingCalcs.get(existingCalcs.size()-1);
			// This only upgrades the flag from false to true; a request without a full calculation
			// never clears one already set, and nothing is written when the flag is unchanged.
			if(fullCalculationRequired && lastCalc.isFullCalculationRequired() == false) {
				lastCalc.setFullCalculationRequired(fullCalculationRequired);
				update(lastCalc);
			}
			return lastCalc;
		}
	}

	/**
	 * Inserts a new calculation in the queued list.
	 */
	public PatchCalculationQueue insert(int object_type, int object_id, boolean fullCalculationRequired) {
		// Stays null when the insert fails, and addCalculationToQueue passes that null straight to
		// its caller.
		PatchCalculationQueue calculationQueue = null;

		PreparedStatement ps = null;
		try {
			String sql = "INSERT INTO patch_calculation_queue (";
			sql += "object_type, object_id, full_recalculation_required, date_entered_epoch) ";
			sql += "VALUES (?, ?, ?, ?)";

			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, object_type);
			ps.setInt(2, object_id);
			// The boolean is stored as 1 or 0, matching how update writes it.
			ps.setInt(3, fullCalculationRequired ? 1 : 0);
			// The same Instant is stored as the row's date_entered_epoch and kept in the returned
			// object, so later updates and deletes keyed on it match this row.
			Instant nowTime = Instant.now();
			ps.setLong(4, nowTime.getMillis());

			DataSource.execute(ps);

			calculationQueue = new PatchCalculationQueue(object_type, object_id, fullCalculationRequired, nowTime);
		} catch(SQLException e) {
			jamfLog.error("Error inserting patch calculation to queue table", e);
		} finally {
			DataSource.closeStatement(ps);
		}

		return calculationQueue;
	}

	public List<PatchCalculationQueue> getQueuedForObjectAndId(int object_type, int object_id) {
		List<PatchCalculationQueue> calcQueues = Lists.newLinkedList();;

		PreparedStatement ps = null;
		try {
			String sql = "SELECT * FROM patch_calculation_queue ";
			sql += "WHERE object_type=? AND object_id=? ";
			sql += "ORDER BY date_entered_epoch";

			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, object_type);
			ps.setInt(2, object_id);

			ResultSet rs = DataSource.executeQuery(ps);

			while(rs.next()) {
				PatchCalculationQueue calcQueue = new PatchCalculationQueue(rs);
				calcQueues.add(calcQueue);
			}
		} catch(SQLException e) {
			jamfLog.error("Error getting queued patch calculations for a type of " + object_type + " and id " + object_id, e);
		} finally {
			DataSource.closeStatement(ps);
		}

		return calcQueues;
	}
	
	public List<PatchCalculationQueue> getQueuedCalculationsList() {
		List<PatchCalculationQueue> calcQueues = Lists.newLinkedList();

		PreparedStatement ps = null;
		try {
			String sql = "SELECT * FROM patch_calculation_queue ORDER BY date_entered_epoch";

			ps = DataSource.prepareStatementForExecuteQuery(sql);

			ResultSet rs = DataSource.executeQuery(ps);

			while(rs.next()) {
				PatchCalculationQueue calcQueue = new PatchCalculationQueue(rs);
				calcQueues.add(calcQueue);
			}
		} catch(SQLException e) {
			jamfLog.error("Error getting queued patch calculations", e);
		} finally {
			DataSource.closeStatement(ps);
		}

		return calcQueues;
	}
	
	public void deleteQueuedCalculation(PatchCalculationQueue queuedCalc) {
		PreparedStatement ps = null;
		
		try {
			String sql = "DELETE FROM patch_calculation_queue ";
			// Matches on all three key columns, so only the row with this exact entry time is
			// removed; any other queued row for the same object stays.
			sql += " WHERE object_type=? AND object_id=? AND date_entered_epoch=?";
			
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, queuedCalc.getObjectType());
			ps.setInt(2, queuedCalc.getObjectId());
			ps.setLong(3, queuedCalc.getDateEnteredEpoch().getMillis());
			
			DataSource.execute(ps);
		} catch(SQLException e) {
				jamfLog.error("Unable to delete queued calculation", e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	public void update(PatchCalculationQueue queuedCalc) {
		PreparedStatement ps = null;
		
		try {
			String sql = "UPDATE patch_calculation_queue SET full_recalculation_required=? ";
			sql += "WHERE object_type=? AND object_id=? AND date_entered_epoch=?";
			
			ps = DataSource.prepareStatementForExecute(sql);
			// Only the full-recalculation flag is rewritten; the three key columns locate the row.
			ps.setInt(1, queuedCalc.isFullCalculationRequired() ? 1 : 0);
			ps.setInt(2, queuedCalc.getObjectType());
			ps.setInt(3, queuedCalc.getObjectId());
			ps.setLong(4, queuedCalc.getDateEnteredEpoch().getMillis());

			DataSource.execute(ps);
		} catch(SQLException e) {
			jamfLog.error("Unabled to updated queued calculation", e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
}
