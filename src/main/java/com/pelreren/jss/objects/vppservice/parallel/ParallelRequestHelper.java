/*
 * makeParallelRequest returns the queue at once and fills it from a daemon thread. fetchAll sends
 * the first request, then either follows batch tokens one by one or submits batches 2..N to a pool
 * of up to four threads. Each request goes through send, which takes a fresh connection from the
 * generator, applies the retry-after strategy and shuts the connection down. Consumers take from
 * the queue until they see Drop.END, which the finally block adds even after an error or
 * interrupt.
 */
package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceException;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Fetches every batch of a batched VPP request. The first request names the batch token and the
 * number of batches; the remaining batches are then fetched side by side, each on its own
 * connection. The answers are put on the returned queue in batch order as response pills, followed
 * by Drop.END (also after a failure).
 */
public class ParallelRequestHelper<T extends ParallelizableResponse>
{
    private static final Logger jamfLog = Logger.getLogger(ParallelRequestHelper.class);
    /**
     * Caps the pool. With 10 batches, the 9 requests for batches 2 to 10 share 4 threads.
     */
    private static final int MAX_THREADS = 4;

    private final VppServiceConnGenerator generator;
    private final RetryAfterStrategy retryAfterStrategy;

    public ParallelRequestHelper(VppServiceConnGenerator generator, RetryAfterStrategy retryAfterStrategy)
    {
        this.generator = generator;
        this.retryAfterStrategy = retryAfterStrategy;
    }

    public BlockingQueue<Drop> makeParallelRequest(final ParallelizableRequest<T> req, final ParallelizableRequestFactory<T> factory)
    {
        // The queue is unbounded, so put never waits for space and the final add of END cannot
        // fail for lack of room.
        final BlockingQueue<Drop> queue = new LinkedBlockingQueue<Drop>();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    fetchAll(req, factory, queue);
                }
                catch (VppServiceException | ExecutionException e)
                {
                    // Errors are only logged. The consumer gets the answers put before the
                    // failure, then END.
                    jamfLog.error("Error requesting batches from the VPP service", e);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag on this thread before the finally block adds
                    // END.
                    Thread.currentThread().interrupt();
                }
                finally
                {
                    queue.add(Drop.END);
                }
            }
        }, "VPP parallel request");
        // A daemon thread, so a running fetch does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return queue;
    }

    private void fetchAll(ParallelizableRequest<T> req, ParallelizableRequestFactory<T> factory, BlockingQueue<Drop> queue)
            throws VppServiceException, ExecutionException, InterruptedException
    {
        T resp = send(req);
        // The first answer is queued before any other batch is requested, so consumers can start
        // on it at once.
        queue.put(new Drop.ResponsePill(resp));
        String batchToken = resp.getBatchToken();
        Integer batchCount = resp.getTotalBatchCount();
        // No batch token means the whole answer fit in one batch.
        if (batchToken == null)
        {
            return;
        }
        if (batchCount == null)
        {
            // No batch count to fetch by index: follow the batch tokens one after another.
            while (resp.getBatchToken() != null)
            {
                resp = send(factory.createBatchRequest(req, resp.getBatchToken(), null));
                queue.put(new Drop.ResponsePill(resp));
            }
            return;
        }
        // The pool size is batchCount - 1, held between 1 and 4. For example, 3 batches give 2
        // threads, and a count of 1 or less still gives 1 thread while the loop below submits
        // nothing.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(MAX_THREADS, batchCount - 1)));
        try
        {
            List<Future<T>> batches = new ArrayList<Future<T>>();
            // Starts at index 2 because batch 1 came with the first request.
            for (int index = 2; index <= batchCount; index++)
            {
                final ParallelizableRequest<T> batchRequest = factory.createBatchRequest(req, batchToken, index);
                batches.add(pool.submit(new Callable<T>()
                {
                    @Override
                    public T call() throws VppServiceException
                    {
                        return send(batchRequest);
                    }
                }));
            }
            // Futures are read in the order they were submitted, so answers enter the queue in
            // batch order even when later batches finish first. get waits for each batch and
            // throws ExecutionException if its send failed.
            for (Future<T> batch : batches)
            {
                queue.put(new Drop.ResponsePill(batch.get()));
            }
        }
        finally
        {
            // Interrupts batches still running when reading an earlier one threw.
            pool.shutdownNow();
        }
    }

    private T send(ParallelizableRequest<T> request) throws VppServiceException
    {
        // A new connection per call lets pool threads send at the same time. The finally block
        // shuts it down even when send throws.
        VppServiceConnection conn = generator.generate();
        try
        {
            return conn.send(request, retryAfterStrategy);
        }
        finally
        {
            conn.shutdown();
        }
    }
}
