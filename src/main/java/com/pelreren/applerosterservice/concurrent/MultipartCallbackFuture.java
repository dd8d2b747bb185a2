package com.pelreren.applerosterservice.concurrent;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The result of a request whose answer comes in parts: each part is handed to onPart as it
 * arrives, and the future is done after the last part, on the first failure or when cancelled.
 */
public abstract class MultipartCallbackFuture<T> implements Future<Void>
{
    /**
     * A count of 0 means done. Later countDown calls have no effect, so the first outcome stands.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Throwable failure;
    private volatile boolean cancelled;
    private volatile Future<?> currentTask;

    /** Takes one part of the answer; an exception fails the whole request. */
    protected abstract void onPart(List<T> items) throws Exception;

    public void receivePart(List<T> items)
    {
        // Parts arriving after a failure or cancel are dropped.
        if (isDone())
        {
            return;
        }
        try
        {
            onPart(items);
        }
        catch (Exception e)
        {
            // An exception from onPart fails the request, and later parts are then ignored.
            fail(e);
        }
    }

    /** Marks the last part as received. */
    public void complete()
    {
        // After a failure or cancel this changes nothing.
        done.countDown();
    }

    public void fail(Throwable cause)
    {
        if (!isDone())
        {
            // Set before countDown so a thread released from await sees the failure.
            failure = cause;
            done.countDown();
        }
    }

    /** The task fetching the current part, which cancel stops. */
    public void setCurrentTask(Future<?> task)
    {
        currentTask = task;
    }

    /** True once every part was received and taken without a failure. */
    public boolean isSuccess()
    {
        // A completed request counts as a success only if it did not fail and was not cancelled.
        return isDone() && failure == null && !cancelled;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        if (isDone())
        {
            return false;
        }
        // Set before countDown so get() reports cancellation.
        cancelled = true;
        Future<?> task = currentTask;
        if (task != null)
        {
            // Stops the page fetch in progress or the retry that is waiting. A request that still
            // runs returns at its done check.
            task.cancel(mayInterruptIfRunning);
        }
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public boolean isDone()
    {
        return done.getCount() == 0;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException
    {
        done.await();
        return result();
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        if (!done.await(timeout, unit))
        {
            throw new TimeoutException();
        }
        return result();
    }

    private Void result() throws ExecutionException
    {
        // Checked before failure so get() throws CancellationException after a cancel, as Future
        // requires.
        if (cancelled)
        {
            throw new CancellationException();
        }
        if (failure != null)
        {
            throw new ExecutionException(failure);
        }
        return null;
    }
}
