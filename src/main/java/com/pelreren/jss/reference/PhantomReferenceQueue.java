/*
 * Gives the webapp one shared reference queue and a daemon thread that empties it. The thread
 * blocks in remove(), clears each reference it takes, and stops when shutdown() interrupts it.
 */
package com.pelreren.jss.reference;

import java.lang.ref.ReferenceQueue;

/**
 * The webapp's reference queue, drained by a daemon thread until shutdown.
 */
public class PhantomReferenceQueue extends ReferenceQueue<Object>
{
    private static final PhantomReferenceQueue INSTANCE = new PhantomReferenceQueue();

    private final Thread cleaner;

    private PhantomReferenceQueue()
    {
        cleaner = new Thread("PhantomReferenceQueue")
        {
            @Override
            public void run()
            {
                try
                {
                    // An interrupt from shutdown() usually lands while remove() is blocked, and
                    // the InterruptedException ends the loop. The flag check ends it when the
                    // interrupt comes between two calls.
                    while (!isInterrupted())
                    {
                        remove().clear();
                    }
                } catch (InterruptedException e)
                {
                    // shutdown
                }
            }
        };
        // Daemon, so a thread still blocked in remove() does not keep the JVM alive.
        cleaner.setDaemon(true);
        cleaner.start();
    }

    public static PhantomReferenceQueue getInstance()
    {
        return INSTANCE;
    }

    public void shutdown()
    {
        cleaner.interrupt();
    }
}
