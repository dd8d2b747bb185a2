package com.pelreren.jss.edu.sync;

import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the syncs of ASM instances on the thread pool and keeps the next scheduled sync of each.
 */
public class AsmSyncJob
{
    /**
     * Holds at most one pending sync per instance id. Every schedule first cancels the one it
     * replaces.
     */
    private static final Map<Integer, ScheduledFuture<?>> nextSyncs = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();

    /**
     * Syncs the instance now, in place of its scheduled sync; manual tells a user asked for it.
     */
    public static void startSyncNow(AppleSchoolManagerInstance asm, boolean manual)
    {
        if (asm == null)
        {
            return;
        }
        // Cancelled first so that the scheduled sync does not run as well.
        cancelNextSync(asm.getID());
        ThreadPool.submit(new AsmSyncRunnable(asm, manual ? AsmSyncType.Manual : AsmSyncType.Scheduled));
    }

    /**
     * Schedules the next sync of the instance in place of any scheduled one: one sync interval
     * from now after a sync, otherwise when the interval since its last sync runs out (at once when
     * it never synced). When the time comes the instance is read again, so a deleted instance is
     * not synced; while ASM integration is off the sync is only put off by another interval.
     */
    public static void startSyncTask(AppleSchoolManagerInstance asm, boolean afterSync)
    {
        if (asm == null)
        {
            return;
        }
        final int asmId = asm.getID();
        long interval = TimeUnit.MINUTES.toMillis(asm.getSyncIntervalMinutes());
        // Example: a 60-minute interval and a last sync 45 minutes ago give a delay of 15 minutes.
        // A last sync more than 60 minutes ago gives 0.
        long delay = afterSync ? interval : Math.max(0, asm.getLastSyncEpoch() + interval - System.currentTimeMillis());
        cancelNextSync(asmId);
        nextSyncs.put(asmId, ThreadPool.getScheduleInstance().schedule(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                AppleSchoolManagerInstance current = AppleSchoolManagerInstanceHelper.getInstance().getById(asmId);
                if (current == null)
                {
                    // A deleted instance is dropped here and is not scheduled again.
                    nextSyncs.remove(asmId);
                }
                else if (EduFeatureSettingsHelper.getInstance().getSettings().isEnableAppleSchoolManager())
                {
                    ThreadPool.submit(new AsmSyncRunnable(current, AsmSyncType.Scheduled));
                }
                else
                {
                    // With integration off, the check is made again after one more interval.
                    startSyncTask(current, true);
                }
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    private static void cancelNextSync(int asmId)
    {
        ScheduledFuture<?> next = nextSyncs.remove(asmId);
        if (next != null)
        {
            // false leaves a task that is already running uninterrupted. Only one that has not yet
            // started is stopped.
            next.cancel(false);
        }
    }
}
