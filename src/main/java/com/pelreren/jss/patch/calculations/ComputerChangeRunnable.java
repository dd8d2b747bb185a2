/*
 * Recomputes the patch queue rows for one computer as a background task, then refreshes that
 * computer's group membership. It looks up the computer and stops if it is missing or unmanaged.
 * Otherwise it builds new PatchQueue rows through PatchCalculationService and swaps them in
 * through PatchQueueHelper. On every exit path it hands its PatchCalculationQueue entry back to
 * PatchCalculationQueueMonitor, which deletes the queue row and frees the running slot.
 */
package com.pelreren.jss.patch.calculations;

import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ComputerChangeRunnable extends PriorityRunnable {

    private static Logger jamfLog = Logger.getLogger(ComputerChangeRunnable.class);

    private int computerId;
    /**
     * The queue entry that caused this run; it is handed back to the monitor in the finally block
     * to release the running slot it holds.
     */
    private PatchCalculationQueue queuedCalc;

    //Dao Helpers
    private PatchQueueHelper patchQueueHelper;

    public ComputerChangeRunnable(PatchCalculationQueue queuedCalc,  int computerId) {
        this.computerId = computerId;
        this.queuedCalc = queuedCalc;
        this.patchQueueHelper = PatchQueueHelper.getInstance();
    }

    @Override
    public void run() {
        jamfLog.debug("Handling computer change for " + computerId);

        try {

            ComputerShell computer = ComputerHelper.getComputerByID(computerId);

            if (computer == null) {
                jamfLog.debug("Computer " + computerId + " could not be located");
                return;
            } else if (!computer.isManaged()) {
                jamfLog.debug("Ignoring unmanaged computer change for " + computer);
                return;
            }

            try {
                List<PatchQueue> patchQueues = PatchCalculationService.calculatePatchQueuesForDevice(computer);

                // When the pool reports it should not continue, the method returns after the
                // calculation but before any stored rows are touched, so the computer keeps its
                // old rows.
                if (ThreadPool.shouldNotContinue()) {
                    return;
                }

                // Old rows for the computer are deleted before the new batch is inserted; swapping
                // these two calls would delete the batch just written.
                patchQueueHelper.deleteDevice(computer.getID());
                patchQueueHelper.createBatch(patchQueues);

                // Group membership is updated from the detailed computer looked up by ID
                ComputerHelper.updateGroupMembership(ComputerHelper.lookupDetailedComputer(computer.getID()), false, true);
            } catch (NamingException ne) {
                jamfLog.error("Error calculation patch scope for " + computer.getID(), ne);
            } catch(MembershipCalculationException e) {
                jamfLog.error("Error while handling computer change", e);
            }

        } catch (Exception ex) {
            jamfLog.error("[Patch] Error while handling computer change", ex);
        } finally {
            // Runs on every path, including the early returns for a missing or unmanaged computer
            // and any exception, so a failed calc never keeps its running slot.
            PatchCalculationQueueMonitor.getInstance().removeCalcFromQueue(queuedCalc);
        }
    }
}
