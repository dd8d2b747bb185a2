package com.pelreren.jss.edu.sync;

import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checks the DB for ASM syncs that need to be run, and executes them.
 * When clustering is enabled this task only runs on the master node.
 */
public class AsmSyncMonitor extends PriorityRunnable {

	/**
	 * Start the Monitor. Only run this once, it schedules itself at the configured refresh interval (10 seconds by default).
	 */
	public static void startAsmSyncMonitor() {
		// Standalone servers and the cluster master run the monitor; other cluster nodes never
		// schedule it.
		if (!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()) {
			AsmActiveSyncRepoImpl.getInstance().clearAll(); // We're starting up now, so we can clear out these tables if needed.
			AsmSyncChangeRepoImpl.getInstance().clearAll();

			// The first run happens immediately, then repeats every ASM_SYNC_MONITOR_REFRESH
			// seconds, 10 by default.
			ThreadPool.submitSchedule(new AsmSyncMonitor(), 0, Knobs.getIntegerValue(SettingsKeys.ASM_SYNC_MONITOR_REFRESH, 10), TimeUnit.SECONDS);
		}
	}

	@Override
	public void run() {
		// If ASM Integration is disabled, we will not need to run int syncs at any point.
		if (EduFeatureSettingsHelper.getInstance().getSettings().isEnableAppleSchoolManager()) {

			List<AsmSyncChange> syncChangeList = AsmSyncChangeRepoImpl.getInstance().getAsmSyncChanges();

			// A null change list skips this pass entirely.
			if (syncChangeList != null) {
				//If needed we should refresh the ASM instances
				if (!syncChangeList.isEmpty() && ClusteringHelper.isClusteringEnabled()) {
					AppleSchoolManagerInstanceHelper.getInstance().refresh();
				}

				// Manual changes start immediately with true, and all other types are queued with
				// false. Each change is cleared only after its sync has been started.
				for (AsmSyncChange syncChange : syncChangeList) {
					//The ASM sync should be run with the priority a sync type allows
					if (syncChange.getAsmSyncType().equals(AsmSyncType.Manual)) {
						AsmSyncJob.startSyncNow(AppleSchoolManagerInstanceHelper.getInstance().getById(syncChange.getAsmId()), true);
					} else {
						AsmSyncJob.startSyncTask(AppleSchoolManagerInstanceHelper.getInstance().getById(syncChange.getAsmId()), false);
					}

					AsmSyncChangeRepoImpl.getInstance().clearAsmSyncChanges(syncChange);
				}
			}
		}
	}
}
