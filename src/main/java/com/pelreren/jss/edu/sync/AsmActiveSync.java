/*
 * Models one active-sync record (sync id, instance id, sync type and status), built either from a
 * database row or in memory before it is stored. The status is an enum whose integer codes are
 * what gets read and written.
 */
package com.pelreren.jss.edu.sync;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Active Sync object.
 */
public class AsmActiveSync {

	/**
	 * Sync statuses
	 */
	public enum AsmSyncStatus {

		Pending(0),
		Active(1);

		private int v;

		private AsmSyncStatus(int v) {
			this.v = v;
		}

		/**
		 * Maps a stored code back to a status. Any code other than 0 or 1 falls back to Active, so
		 * an unknown value never gives null.
		 */
		static AsmSyncStatus fromValue(int v) {
			for (AsmSyncStatus c: AsmSyncStatus.values()) {
				if (c.v == v) return c;
			}
			return Active;
		}

		int toValue() {
			return v;
		}
	}

	private int syncId;
	private int asmId;
	private AsmSyncType syncType = AsmSyncType.Scheduled;
	/**
	 * Defaults to Active, so objects built with the two-argument constructor are stored as Active.
	 */
	private AsmSyncStatus syncStatus = AsmSyncStatus.Active;

	public AsmActiveSync(ResultSet rs) throws SQLException {
		this.syncId = rs.getInt("sync_id");
		this.asmId = rs.getInt("instance_id");
		this.syncType = AsmSyncType.fromValue(rs.getInt("sync_type"));
		this.syncStatus = AsmSyncStatus.fromValue(rs.getInt("sync_status"));
	}

	public AsmActiveSync(int asmId, AsmSyncType syncType) {
		this.asmId = asmId;
		this.syncType = syncType;
	}

	public AsmActiveSync(int asmId, AsmSyncType syncType, AsmSyncStatus syncStatus) {
		this.asmId = asmId;
		this.syncType = syncType;
		this.syncStatus = syncStatus;
	}

	public void setSyncId(int syncId) {
		this.syncId = syncId;
	}

	public int getSyncId() {
		return syncId;
	}

	public int getAsmId() {
		return asmId;
	}

	public void setAsmId(int asmId) {
		this.asmId = asmId;
	}

	public AsmSyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(AsmSyncType syncType) {
		this.syncType = syncType;
	}

	public AsmSyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(AsmSyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}
}
