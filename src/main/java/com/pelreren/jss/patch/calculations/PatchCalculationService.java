/*
 * Works out, for a software title and a set of computers, which patch each computer is on and
 * which patch it can take, and starts the background jobs that refresh those results.
 * handleComputerChange and handleSoftwareTitleChange only submit wrapped runnables to ThreadPool
 * and return at once. buildPatchQueues walks the title's patches and matches each remaining
 * computer to the first patch it is on and the first it can take; it then emits one PatchQueue per
 * computer. calculatePatchQueuesForDevice applies this to one computer across all titles, reusing
 * stored rows for titles it does not recalculate.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.patch.BaseSoftwareTitle;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.joda.time.Period;

public class PatchCalculationService {

    private static Logger jamfLog = Logger.getLogger(PatchCalculationService.class);

    public static void handleSoftwareTitleChange(PatchCalculationQueue queuedCalc, SoftwareTitle softwareTitle) {
        jamfLog.debug("Submitting job for handling software title change for " + softwareTitle);

        ThreadPool.submit(PatchRunnable.wrap("Handling software title change for " + softwareTitle, new SoftwareTitleChangeRunnable(queuedCalc, softwareTitle)));
    }

    public static void handleComputerChange(PatchCalculationQueue queuedCalc, int computerId) {
        jamfLog.debug("Submitting job for handling computer change for computer " + computerId);

        ThreadPool.submit(PatchRunnable.wrap("Handling computer change for computer " + computerId, new ComputerChangeRunnable(queuedCalc, computerId)));
    }

    public static List<PatchQueue> buildPatchQueues(final SoftwareTitle softwareTitle, final Set<Integer> computerIds) throws MembershipCalculationException {
        final int UNKNOWN_VERSION = -1;
        final List<PatchQueue> patchQueues = Lists.newArrayList();

        final int deviceOptimizationThreshold = PatchCalculationUtils.getDeviceOptimizationThreshold();

        // Only computers that meet the title's requirements get rows; when none do, the empty list
        // is returned without any per-patch queries.
        Set<Integer> deviceIdsWithSoftware = PatchCalculationUtils.getComputersWithRequirementsBatched(softwareTitle, computerIds);
        if(deviceIdsWithSoftware.isEmpty())
            return patchQueues;

        Map<Integer, Integer> haveMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> maxNeedMap = new HashMap<Integer, Integer>();

        Set<Integer> remainingHave = Sets.newHashSet(deviceIdsWithSoftware);
        Set<Integer> remainingNeed = Sets.newHashSet(deviceIdsWithSoftware);

        for (Patch patch : softwareTitle.getPatches()) {
            // Breaking here still emits rows below, with -1 for each device not yet matched.
            if (ThreadPool.shouldNotContinue())
                break;

            // A set holding only 0 is passed to the lookups unless the remaining set is small
            // enough to be sent itself; the results are intersected with the remaining set either
            // way.
            Set<Integer> optimizeHaveList = Sets.newHashSet(0);
            Set<Integer> optimizeNeedList = Sets.newHashSet(0);

            if (!remainingHave.isEmpty() && remainingHave.size() <= deviceOptimizationThreshold) {
                optimizeHaveList = Sets.newHashSet(remainingHave);
            }

            if (!remainingNeed.isEmpty() && remainingNeed.size() <= deviceOptimizationThreshold) {
                optimizeNeedList = Sets.newHashSet(remainingNeed);
            }

            Set<Integer> onThisVersion = PatchCalculationUtils.getComputersOnThisVersionBatched(patch, optimizeHaveList);
            // Each device is matched to the first patch, in getPatches order, that it is on and is
            // then removed, so later patches cannot overwrite the match.
            Set<Integer> applicableIds = Sets.newHashSet(Sets.intersection(remainingHave, onThisVersion));

            for (Integer ai : applicableIds) {
                haveMap.put(ai, patch.getId());
                remainingHave.remove(ai);
            }

            if (!remainingNeed.isEmpty()) {
                Set<Integer> needThisVersion = PatchCalculationUtils.getComputersCapableOfThisVersionBatched(patch, optimizeNeedList, softwareTitle);
                applicableIds = Sets.newHashSet(Sets.intersection(remainingNeed, needThisVersion));

                for (Integer ai : applicableIds) {
                    maxNeedMap.put(ai, patch.getId());
                    remainingNeed.remove(ai);
                }
            }

            // Stops early once every device has both values, which skips the queries for the
            // remaining patches.
            if(remainingHave.isEmpty() && remainingNeed.isEmpty()) {
                break;
            }
        }

        for (Integer deviceID : deviceIdsWithSoftware) {
            Integer havePatch = haveMap.get(deviceID);
            Integer needPatch = maxNeedMap.get(deviceID);

            // A device with no match gets -1. Example: devices 7 and 9, with patch A found
            // installed on 7 and takeable by both; 7 gets have A and need A, while 9 gets have -1
            // and need A.
            if (havePatch == null) {
                havePatch = UNKNOWN_VERSION;
            }

            if (needPatch == null) {
                needPatch = UNKNOWN_VERSION;
            }

            patchQueues.add(new PatchQueue(softwareTitle.getID(), deviceID, havePatch, needPatch));
        }

        return patchQueues;
    }

    /**
     * Calculates and returns a list of patch queues for the given computer.
     */
    public static List<PatchQueue> calculatePatchQueuesForDevice(ComputerShell computer) throws NamingException, MembershipCalculationException {
        final int computerId = computer.getID();
        Map<Integer, PatchQueue> patchQueuesBySoftwareTitleIds = PatchQueueHelper.getPatchQueuesBySoftwareTitleIds(computerId);
        List<PatchQueue> patchQueues = Lists.newArrayList();

        for (BaseSoftwareTitle baseSoftwareTitle : SoftwareTitleHelper.getInstance().getBaseSoftwareTitles()) {
            SoftwareTitle softwareTitle = SoftwareTitleHelper.getInstance().read(baseSoftwareTitle.getID());

            // Titles with this flag set are recalculated for this computer alone; the others reuse
            // the row already stored for the title and add nothing if no row is stored.
            if (softwareTitle.isExtensionAttributesAckedForRunningReporting()) {
                List<PatchQueue> softwareTitlePatchQueues = PatchCalculationService.buildPatchQueues(softwareTitle, Sets.newHashSet(computerId));
                patchQueues.addAll(softwareTitlePatchQueues);

                if (!patchQueues.isEmpty()) {
                    PatchQueue queue = patchQueues.get(0);
                }
            } else {
                PatchQueue patchQueue = patchQueuesBySoftwareTitleIds.get(softwareTitle.getID());

                if (patchQueue != null) {
                    patchQueues.add(patchQueue);
                }
            }
        }

        return patchQueues;
    }

    private static class PatchRunnable {
        /**
         * Catches any exception from the task and logs it with the description, then logs the
         * elapsed time whether or not the task threw.
         */
        public static PriorityRunnable wrap(final String description, final PriorityRunnable runnable) {
            return new PriorityRunnable() {
                @Override
                public void run() {
                    Instant startTime = new Instant();
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        jamfLog.error("Error while running " + description, e);
                    }
                    jamfLog.debug(description + " finished after " + DateUtils.prettyPrint(new Period(startTime, Instant.now())));
                }
            };
        }
    }
}
