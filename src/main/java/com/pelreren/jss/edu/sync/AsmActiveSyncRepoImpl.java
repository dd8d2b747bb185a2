package com.pelreren.jss.edu.sync;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * AsmActiveSync Table Service
 */
public class AsmActiveSyncRepoImpl implements AsmActiveSyncRepo {
	private static final Logger jamfLog = Logger.getLogger(AsmActiveSyncRepoImpl.class);

	private static final String SELECT_ALL_SQL = "SELECT * FROM apple_school_manager_active_syncs";
	private static final String SELECT_SQL = "SELECT * FROM apple_school_manager_active_syncs WHERE instance_id = ?";
	private static final String DELETE_SQL = "DELETE FROM apple_school_manager_active_syncs WHERE sync_id = ?";
	private static final String CREATE_SQL = "INSERT INTO apple_school_manager_active_syncs (instance_id, sync_type, sync_status) VALUES (?,?,?)";
	private static final String UPDATE_STATUS_SQL = "UPDATE apple_school_manager_active_syncs SET sync_status = ? WHERE sync_id = ?";
	private static final String TRUNCATE_SQL = "TRUNCATE apple_school_manager_active_syncs";

	private static AsmActiveSyncRepoImpl instance = null;

	/**
	 * Gets the AsmActiveSyncRepo implementation
	 * @return The AsmActiveSyncRepo implementation
	 */
	public static AsmActiveSyncRepo getInstance() {
		if (instance == null) {
			instance = new AsmActiveSyncRepoImpl();
		}
		return instance;
	}

	private AsmActiveSyncRepoImpl() { }

	/**
	 * Add an AsmActiveSync Object to be sync'd
	 * @param asmActiveSync The AsmActiveSync object to be sync'd
	 * @return Returns true if the AsmActiveSync object was added to the table to be sync'd
	 */
	@Override
	public boolean addAsmActiveSync(final AsmActiveSync asmActiveSync) {
		// The generated key becomes the object's sync id. If no key comes back, the id is left
		// unchanged and later update or delete calls will not match this row. The trailing
		// arguments must follow the CREATE_SQL column order: instance_id, sync_type, sync_status.
		return DataSource.runInsert(CREATE_SQL, jamfLog, new Function<Integer, Void>() {
			@Nullable
			@Override
			public Void apply(@Nullable Integer input) {
				if (input != null) {
					asmActiveSync.setSyncId(input);
				}
				return null;
			}
		}, asmActiveSync.getAsmId(), asmActiveSync.getSyncType().toValue(), asmActiveSync.getSyncStatus().toValue());
	}

	/**
	 * Gets all of the active syncs in the table that need to be sync'd
	 * @return Map of ASM instanceId to AsmActiveSync object
	 */
	@Override
	public Map<Integer, AsmActiveSync> getAsmActiveSyncs() {
		return DataSource.runSelect(SELECT_ALL_SQL, jamfLog, new RsFunction<Map<Integer, AsmActiveSync>>() {
			@Override
			public Map<Integer, AsmActiveSync> apply(ResultSet rs) throws SQLException {
				// Keyed by ASM instance id, so if several rows share an instance id only the last
				// one read is kept. A null result set gives an empty map.
				Map<Integer, AsmActiveSync> syncs = new HashMap<>();
				if (rs != null) {
					while (rs.next()) {
						AsmActiveSync activeSync = new AsmActiveSync(rs);
						syncs.put(activeSync.getAsmId(), activeSync);
					}
				}
				return syncs;
			}
		});
	}

	/**
	 * Given an ASM instance ID, this method will get the associated AsmActiveSync object if one was added by
	 * calling addAsmActiveSync
	 * @param asmId The ASM instance Id to look up
	 * @return The AsmActiveSync object associated with a given ASM instance Id, or null if there is none
	 */
	@Override
	public AsmActiveSync getAsmActiveSync(int asmId) {
		return DataSource.runSelect(SELECT_SQL, jamfLog, new RsFunction<AsmActiveSync>() {
			@Override
			public AsmActiveSync apply(ResultSet rs) throws SQLException {
				// Only the first matching row is returned; any other rows for the same instance id
				// are ignored.
				if (rs != null && rs.next()) {
					return new AsmActiveSync(rs);
				}

				return null;
			}
		}, asmId);
	}

	/**
	 * Updates the status of an AsmActiveSync object
	 * @param asmActiveSync The active sync object that needs it's status updated
	 */
	@Override
	public boolean updateAsmActiveSyncStatus(AsmActiveSync asmActiveSync) {
		// Only the status column is written, matched by sync id, so the object must carry the id
		// set on insert or read from the row.
		return DataSource.runQuery(UPDATE_STATUS_SQL, jamfLog, asmActiveSync.getSyncStatus().toValue(), asmActiveSync.getSyncId());
	}

	/**
	 * Deletes an active sync
	 * @param asmActiveSync The active sync object that needs to be removed
	 * @return Returns true if the asmActiveSync object was successfully removed
	 */
	@Override
	public boolean deleteAsmActiveSync(AsmActiveSync asmActiveSync) {
		return DataSource.runQuery(DELETE_SQL, jamfLog, asmActiveSync.getSyncId());
	}

	/**
	 * Clears all of the syncs in the active list
	 * @return Returns true if all if the sync objects were successfully removed
	 */
	@Override
	public boolean clearAll() {
		// Removes every row, including syncs that are still in progress.
		return DataSource.runQuery(TRUNCATE_SQL, jamfLog);
	}
}
