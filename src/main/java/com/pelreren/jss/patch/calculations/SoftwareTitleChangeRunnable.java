/*
 * Handles one queued change of a software title: if the title's extension attributes are
 * acknowledged, it builds patch queues for every managed computer, then replaces the title's
 * stored rows with them. The build runs before any stored row is touched, so a failure or a stop
 * request from the thread pool leaves the old rows in place. Errors are logged, not rethrown.
 */
package com.pelreren.jss.patch.calculations;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Recomputes the patch queues of every managed computer for one software title after the title
 * changed, and always removes the queued calculation when done.
 */
public class SoftwareTitleChangeRunnable extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleChangeRunnable.class);

    /**
     * The entry handed back to the monitor when the run ends.
     */
    private final PatchCalculationQueue queuedCalc;
    private final SoftwareTitle softwareTitle;

    public SoftwareTitleChangeRunnable(PatchCalculationQueue queuedCalc, SoftwareTitle softwareTitle)
    {
        this.queuedCalc = queuedCalc;
        this.softwareTitle = softwareTitle;
    }

    @Override
    public void run()
    {
        try
        {
            // A title whose extension attributes are not all acknowledged keeps its stored rows.
            if (!softwareTitle.isExtensionAttributesAckedForRunningReporting())
            {
                jamfLog.debug("Extension attributes of " + softwareTitle + " not acknowledged, patch queues kept");
                return;
            }
            List<PatchQueue> patchQueues = PatchCalculationService.buildPatchQueues(softwareTitle, managedComputerIds());
            // Checked after the costly build and before the writes, so a stopping pool abandons
            // the result without deleting anything.
            if (ThreadPool.shouldNotContinue())
            {
                return;
            }
            // The title's old rows are deleted first so that only the freshly built set remains
            // afterwards.
            PatchQueueHelper.getInstance().deleteSoftwareTitle(softwareTitle.getID());
            PatchQueueHelper.getInstance().createBatch(patchQueues);
        }
        catch (Exception e)
        {
            jamfLog.error("[Patch] Error while handling software title change for " + softwareTitle, e);
        }
        finally
        {
            // Runs on the early returns as well, so the queued entry is released on every path.
            PatchCalculationQueueMonitor.getInstance().removeCalcFromQueue(queuedCalc);
        }
    }

    private static Set<Integer> managedComputerIds()
    {
        Set<Integer> ids = DataSource.runSelect("SELECT computer_id FROM computers_denormalized WHERE is_managed=1", Logger.getLogger(SoftwareTitleChangeRunnable.class), new RsFunction<Set<Integer>>()
        {
            @Override
            public Set<Integer> apply(ResultSet rs) throws SQLException
            {
                Set<Integer> result = new HashSet<>();
                while (rs != null && rs.next())
                {
                    result.add(rs.getInt(1));
                }
                return result;
            }
        });
        // A failed read yields an empty set instead of an exception.
        return ids == null ? new HashSet<Integer>() : ids;
    }
}
