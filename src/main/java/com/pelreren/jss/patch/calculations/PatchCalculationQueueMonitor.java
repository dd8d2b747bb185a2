/*
 * Periodically pulls queued patch calculations from the database and dispatches each one to
 * PatchCalculationService as a background job, holding work back when limits are reached. One
 * shared instance runs on a fixed-delay schedule. Each run walks the queue oldest first and adds
 * each calc it dispatches to runningCalcs. A calc leaves that set, and its row is deleted, through
 * removeCalcFromQueue. Knobs set a total cap on running calcs plus separate caps for computers and
 * software titles; each falls back to its default when set below its floor.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Sets;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs queued patch calculations, limiting how many run at the same time.
 * 
 * Defaults:
 * Max software titles: 2
 * Max computers: 5
 * Max threads: 5
 * 
 * Objects of the type 'Computer' also have a maximum run limit, as software titles do.
 */

public class PatchCalculationQueueMonitor extends PriorityRunnable {
	
	private static Logger  jamfLog = Logger.getLogger(com.pelreren.jss.patch.calculations.PatchCalculationQueueMonitor.class);
	
	private static final PatchCalculationQueueMonitor instance = new PatchCalculationQueueMonitor();

	private PatchCalculationQueueHelper calculationQueueHelper;

	/**
	 * Shared between the scheduled run, which adds entries, and worker threads, which remove them
	 * through removeCalcFromQueue; for that reason it is a concurrent set.
	 */
	private Set<PatchCalculationQueue> runningCalcs = Sets.newConcurrentHashSet();

	private final static int PATCH_CALCULATION_MONITOR_MAX_THREADS_DEFAULT = 5;
	private static final int PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES_DEFAULT = 2;
	private static final int PATCH_CALCULATION_MONITOR_MAX_COMPUTERS_DEFAULT = 5;

	private boolean initialized;

	private static final int PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT = 30;
	
	private PatchCalculationQueueMonitor() {
		this.calculationQueueHelper = PatchCalculationQueueHelper.getInstance();

		initialized = true;
	}
	
	public static PatchCalculationQueueMonitor getInstance() {
		return instance;
	}
	
	public void start() {
		int runPeriod = getCalculationQueueMonitorFrequency();
		
		jamfLog.info("Starting patch calculation queue monitor to run every " + runPeriod + " seconds");
		
		// The first run comes after 10 seconds, then runPeriod seconds between runs; the period is
		// read only here, so a later knob change applies only on the next start.
		ThreadPool.submitScheduleWithFixedDelay(this, 10L, runPeriod, TimeUnit.SECONDS);
	}
	
	// Object types: 1 is a computer, 600 is a software title
	@Override
	public void run() {
		jamfLog.debug("Checking for queued patch calculations");
		
		// Rows stay in the table until removeCalcFromQueue deletes them, so calcs that are already
		// running show up again on later runs.
		List<PatchCalculationQueue> queuedCalcs = calculationQueueHelper.getQueuedCalculationsList();

		for (PatchCalculationQueue queuedCalc : queuedCalcs) {
			// The total cap ends the whole run, while the per-type caps below only skip that
			// entry, so a later entry of the other type can still start. Example with defaults:
			// with two titles running, a queued title is skipped and a computer queued after it
			// still starts.
			if (runningCalcs.size() >= getCalculationQueueMonitorMaxThreads()) {
				jamfLog.debug(String.format("PatchCalculationQueue has reached max capacity, there are %s requests left in the queue", queuedCalcs.size() - runningCalcs.size()));
				return;
			} else if (queuedCalc.getObjectType() == 600 && maxSoftwareTitlesCurrentlyRunning()) {
				jamfLog.debug(String.format("PatchCalculationQueue has reach max capacity for SoftwareTitles. Ignoring request to run SoftwareTitle ID: %s", queuedCalc.getObjectId()));
				continue;
			} else if (queuedCalc.getObjectType() == 1 && maxComputersCurrentlyRunning()) {
				jamfLog.debug(String.format("PatchCalculationQueue has reach max capacity for Computers. Ignoring request to run Computer ID: %s", queuedCalc.getObjectId()));
				continue;
			}

			// Keeps a calc still running from an earlier run from being dispatched twice; the
			// entry is added before dispatch so the count checks above see it at once.
			if (!runningCalcs.contains(queuedCalc)) {
				runningCalcs.add(queuedCalc);
				
				switch (queuedCalc.getObjectType()) {
				case 1:
					jamfLog.debug("Processing object type of Computer for id " + queuedCalc.getObjectId());
					PatchCalculationService.handleComputerChange(queuedCalc, queuedCalc.getObjectId());
					break;
	
				case 600:
					jamfLog.debug("Processing object type of Software Title for id " + queuedCalc.getObjectId());
	
					SoftwareTitle title = SoftwareTitleHelper.getInstance().read(queuedCalc.getObjectId());
					if(title != null) {
						PatchCalculationService.handleSoftwareTitleChange(queuedCalc, title);
					} else {
						// A title that can no longer be read is removed from the queue here,
						// because no worker is started that would release it.
						removeCalcFromQueue(queuedCalc);
					}
	
					break;
				}
			}
		}

	}

	public void removeCalcFromQueue(PatchCalculationQueue queuedCalc) {
		jamfLog.debug("Removing from queue " + queuedCalc.toString());
		calculationQueueHelper.deleteQueuedCalculation(queuedCalc);
		synchronized(runningCalcs) {
			Iterator<PatchCalculationQueue> queueIterator = runningCalcs.iterator();
			while (queueIterator.hasNext()) {
				PatchCalculationQueue runningCalc = queueIterator.next();
				if(runningCalc.equals(queuedCalc) && runningCalc.getDateEnteredEpoch() == queuedCalc.getDateEnteredEpoch())
					queueIterator.remove();
			}
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	private static int getCalculationQueueMonitorFrequency() {
		int thresholdFloor = 5;
		int monitorRunPeriod = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_MONITOR_RUN_PERIOD, PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT);

		// A knob value under the floor of 5 seconds is replaced by the 30-second default; for
		// example 3 gives 30, while 5 is kept.
		if (monitorRunPeriod < thresholdFloor) {
			monitorRunPeriod = PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT;
			jamfLog.warn("PatchCalculationQueueMonitor was passed an improper knob value, please increase the run period above: " + thresholdFloor);
		}
		return monitorRunPeriod;
	}

	private static int getCalculationQueueMonitorMaxThreads() {
		int thresholdFloor = 1;
		int maxThreads = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_MONITOR_MAX_THREADS, PATCH_CALCULATION_MONITOR_MAX_THREADS_DEFAULT);

		// Values under 1, such as 0 or a negative, fall back to the default of 5; the two per-type
		// getters below apply the same rule with their own defaults.
		if (maxThreads < thresholdFloor) {
			jamfLog.warn(String.format("PatchCalculationQueueMonitor was passed an improper knob value of '%s' please increase this value above '%s'", maxThreads, thresholdFloor));
			maxThreads = PATCH_CALCULATION_MONITOR_MAX_THREADS_DEFAULT;
		}
		return maxThreads;
	}

	private static int getPatchCalculationMonitorMaxSoftwareTitles() {
		int thresholdFloor = 1;
		int maxSoftwareTitles = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES, PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES_DEFAULT);

		if (maxSoftwareTitles < thresholdFloor) {
			jamfLog.warn(String.format("PatchCalculationQueueMonitor was passed an improper knob value of '%s' please increase this value above '%s'", maxSoftwareTitles, thresholdFloor));
			maxSoftwareTitles = PATCH_CALCULATION_MONITOR_MAX_SOFTWARE_TITLES_DEFAULT;
		}
		return maxSoftwareTitles;
	}

	private static int getPatchCalculationMonitorMaxComputers() {
		int thresholdFloor = 1;
		int maxComputers = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_MONITOR_MAX_COMPUTERS, PATCH_CALCULATION_MONITOR_MAX_COMPUTERS_DEFAULT);

		if (maxComputers < thresholdFloor) {
			jamfLog.warn(String.format("PatchCalculationQueueMonitor was passed an improper knob value of '%s' please increase this value above '%s'", maxComputers, thresholdFloor));
			maxComputers = PATCH_CALCULATION_MONITOR_MAX_COMPUTERS_DEFAULT;
		}
		return maxComputers;
	}

	private boolean isTitleRunning(int id) {
		for (PatchCalculationQueue pcq : runningCalcs) {
			if (600 == pcq.getObjectType() && id == pcq.getObjectId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the running software title calcs on each call and reads the knob each time, so a
	 * changed limit applies on the next run; with the default of 2, two running titles return
	 * true.
	 */
	private boolean maxSoftwareTitlesCurrentlyRunning() {
		int maxSoftwareTitlesAllowedToRun = getPatchCalculationMonitorMaxSoftwareTitles();
		int softwareTitlesRunning = 0;
		for (PatchCalculationQueue runningCalc : runningCalcs) {
			if (600 == runningCalc.getObjectType()) {
				softwareTitlesRunning++;
			}
		}

		return softwareTitlesRunning >= maxSoftwareTitlesAllowedToRun;
	}

	/**
	 * Same count as for titles, for object type 1, against a default limit of 5.
	 */
	private boolean maxComputersCurrentlyRunning() {
		int maxComputersAllowedToRun = getPatchCalculationMonitorMaxComputers();
		int computersRunning = 0;
		for(PatchCalculationQueue runningCalc : runningCalcs) {
			if (1 == runningCalc.getObjectType()) {
				computersRunning++;
			}
		}

		return computersRunning >= maxComputersAllowedToRun;
	}

	/**
	 * Returns the live set, so callers see entries that other threads add and remove.
	 */
	public Set<PatchCalculationQueue> getRunningCalcs() {
		return runningCalcs;
	}
}
