/*
 * Holds two lazily created static executors, a fixed-size worker pool and a scheduled pool, behind
 * synchronized getters that rebuild a pool once it has been shut down. A volatile stopping flag,
 * raised by shutdownWait and cleared whenever a pool is rebuilt, lets long-running tasks poll
 * shouldContinue and stop early.
 */
package com.pelreren.jss.threading;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The webapp's shared worker pool for {@link PriorityRunnable}s, and a scheduled
 * pool for periodic tasks. Both are created on first use and stopped by {@link #shutdownWait}.
 */
public class ThreadPool
{
    private static final Logger jamfLog = Logger.getLogger(ThreadPool.class);

    private static ThreadPoolExecutor executor;
    private static ScheduledThreadPoolExecutor scheduler;
    /**
     * Volatile because tasks read it through shouldContinue from worker threads without taking the
     * class lock.
     */
    private static volatile boolean stopping = false;

    public static synchronized ExecutorService getInstance()
    {
        // A shut-down pool is replaced, so any call after shutdownWait starts a new pool and
        // clears the stopping flag again.
        if (executor == null || executor.isShutdown())
        {
            ThreadPoolConfiguration.reset();
            stopping = false;
            // Core and maximum sizes are equal and the queue has no bound, so the thread count
            // stays at the core size and extra tasks wait in the queue instead of being rejected.
            executor = new ThreadPoolExecutor(ThreadPoolConfiguration.CORE_POOL_SIZE, ThreadPoolConfiguration.CORE_POOL_SIZE,
                    60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), ThreadPoolConfiguration.threadFactory("jss-pool"));
        }
        return executor;
    }

    public static synchronized ScheduledThreadPoolExecutor getScheduleInstance()
    {
        if (scheduler == null || scheduler.isShutdown())
        {
            stopping = false;
            scheduler = new ScheduledThreadPoolExecutor(ThreadPoolConfiguration.SCHEDULED_POOL_SIZE,
                    ThreadPoolConfiguration.threadFactory("jss-schedule"));
            // Cancelled periodic tasks leave the queue at once instead of staying there until
            // their next run time.
            scheduler.setRemoveOnCancelPolicy(true);
        }
        return scheduler;
    }

    /**
     * Runs the task on the shared pool; the returned future cancels it. A task that fails is
     * logged.
     */
    public static Future<?> submit(final PriorityRunnable runnable)
    {
        FutureTask<Void> task = new FutureTask<Void>(runnable, null)
        {
            @Override
            protected void done()
            {
                try
                {
                    // done runs only after the task has finished, so get does not block. It
                    // rethrows the task's exception wrapped in ExecutionException, whose cause is
                    // logged. A cancelled task is skipped because get would throw
                    // CancellationException.
                    if (!isCancelled())
                    {
                        get();
                    }
                }
                catch (ExecutionException e)
                {
                    jamfLog.error("Task failed: " + runnable, e.getCause());
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // The task itself goes to execute, so the future returned below is the one that runs, and
        // cancel(true) on it interrupts the running thread.
        getInstance().execute(task);
        return task;
    }

    public static ScheduledFuture<?> submitSchedule(PriorityRunnable runnable, long initialDelay, long period, TimeUnit unit)
    {
        return getScheduleInstance().scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static ScheduledFuture<?> submitScheduleWithFixedDelay(PriorityRunnable runnable, long initialDelay, long delay, TimeUnit unit)
    {
        return getScheduleInstance().scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    public static void listCurrentScheduledFutures()
    {
        jamfLog.debug("Scheduled tasks: " + getScheduleInstance().getQueue());
    }

    public static void purgeCancelledTasks()
    {
        getScheduleInstance().purge();
    }

    public static boolean shouldContinue()
    {
        return !stopping && !ThreadPoolConfiguration.isShutdown();
    }

    public static boolean shouldNotContinue()
    {
        return !shouldContinue();
    }

    /**
     * Stops both pools, interrupting running tasks, and waits up to the given seconds for each.
     */
    public static void shutdownWait(int seconds) throws InterruptedException
    {
        ExecutorService pool;
        ScheduledThreadPoolExecutor schedule;
        // The references are copied under the lock, but the waits happen outside it, so the
        // synchronized getters are not blocked for the whole wait.
        synchronized (ThreadPool.class)
        {
            stopping = true;
            pool = executor;
            schedule = scheduler;
        }
        // The scheduler is stopped first, then the workers, and each gets the full timeout. The
        // call can therefore take up to twice the given seconds, e.g. 30 gives at most 60.
        if (schedule != null)
        {
            schedule.shutdownNow();
            schedule.awaitTermination(seconds, TimeUnit.SECONDS);
        }
        if (pool != null)
        {
            pool.shutdownNow();
            pool.awaitTermination(seconds, TimeUnit.SECONDS);
        }
    }
}
