package com.pelreren.jss.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sizes of the shared pools and the thread factory they use. Threads are daemons named after the
 * pool, so a stuck task cannot keep the JVM alive after shutdown.
 */
public class ThreadPoolConfiguration
{
    /**
     * Twice the processor count, at least 4: 1 or 2 processors give 4, and 8 give 16. It is read
     * once, when the class loads.
     */
    static final int CORE_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);

    static final int SCHEDULED_POOL_SIZE = 4;

    /**
     * Volatile, so tasks read it through ThreadPool.shouldContinue without a lock.
     */
    private static volatile boolean shutdown = false;

    static ThreadFactory threadFactory(final String name)
    {
        return new ThreadFactory()
        {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r)
            {
                // Each factory numbers its threads from 1 (jss-pool-1, jss-pool-2), so a recreated
                // pool starts again at 1.
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    static boolean isShutdown()
    {
        return shutdown;
    }

    static void reset()
    {
        // ThreadPool.getInstance calls this whenever it creates a new worker pool.
        shutdown = false;
    }

    /**
     * Marks the configuration as shut down, so pools created after this are not handed out again
     * by a stopping webapp.
     */
    public static void shutdown()
    {
        shutdown = true;
    }
}
