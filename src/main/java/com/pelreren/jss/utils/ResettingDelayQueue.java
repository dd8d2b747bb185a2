package com.pelreren.jss.utils;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

/**
 * A delay queue that holds an element once: putting an element equal to a queued one replaces
 * it, so its delay starts again.
 */
public class ResettingDelayQueue<E extends Delayed>
{
    private final DelayQueue<E> queue = new DelayQueue<E>();

    public synchronized void put(E element)
    {
        // remove goes by equals, so the element type's equals decides what counts as the same
        // element. The lock keeps two callers' remove and put from interleaving.
        queue.remove(element);
        queue.put(element);
    }

    /** Waits for an element whose delay has run out and takes it. */
    public E take() throws InterruptedException
    {
        // Not synchronized: take waits on the queue itself, and holding this lock while waiting
        // would block put.
        return queue.take();
    }

    public int size()
    {
        return queue.size();
    }
}
