/*
 * Declares storage for active-sync records: add one, list all or look one up by instance id,
 * update a status, delete one, or clear all.
 */
package com.pelreren.jss.edu.sync;

import java.util.Map;

/**
 * Active Sync Repo Interface
 */
public interface AsmActiveSyncRepo {

	boolean addAsmActiveSync(AsmActiveSync asmActiveSync);

	Map<Integer, AsmActiveSync> getAsmActiveSyncs();

	AsmActiveSync getAsmActiveSync(int asmId);

	boolean updateAsmActiveSyncStatus(AsmActiveSync asmActiveSync);

	boolean deleteAsmActiveSync(AsmActiveSync asmActiveSync);

	boolean clearAll();
}
