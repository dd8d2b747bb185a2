/*
 * A single background loop moves notifications that any caller adds to a shared Vector buffer into
 * a PushQueue, then sends them in batches sized by the push settings over connections kept open
 * between batches. getInstance starts that loop through ThreadPool on first use, but on a
 * clustered node that is not the master it stops any running loop and throws instead. isAlive asks
 * the loop to keep going or stop, and isRunning, guarded by the class lock, records that a loop
 * was submitted so a second one is never started. Failed pushes go back into the buffer for a
 * later batch, and results are reported to PushNotificationUtility.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.MapUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PushQueueManager extends PriorityRunnable
{

    private static final Logger jamfLog = Logger.getLogger(PushQueueManager.class);

    /**
     * Synchronized on the class, the same lock keepRunning uses, so checking and setting the two
     * flags happens in one step. If kill cleared isAlive but the loop has not yet reached
     * keepRunning, isRunning is still true, and setting isAlive again revives that loop instead of
     * submitting another.
     */
    public static synchronized PushQueueManager getInstance() throws SlaveCannotSendPushNotificationException
    {
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode())
        {
            // Only the master may send, so a loop left running on a node that lost that role is
            // told to stop before the exception is thrown.
            if (SingletonHolder.INSTANCE.isAlive)
            {
                SingletonHolder.INSTANCE.kill(); // starting on the master will override this
            }
            throw new SlaveCannotSendPushNotificationException();
        }

        if (SingletonHolder.INSTANCE.isAlive)
        {
            return SingletonHolder.INSTANCE;
        }

        // Start up thread if it try to access the singleton before it has been started
        SingletonHolder.INSTANCE.isAlive = true;
        // isRunning stays true until the old loop sees isAlive false inside keepRunning, so this
        // submits only when no loop is pending or running.
        if (!SingletonHolder.INSTANCE.isRunning)
        {
            SingletonHolder.INSTANCE.isRunning = true;
            ThreadPool.submit(SingletonHolder.INSTANCE);
        }
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder
    {
        /**
         * The holder class is initialised on first access, so the single instance is built lazily
         * and only once.
         */
        public static final PushQueueManager INSTANCE = new PushQueueManager();
    }

    /**
     * Holds pushes taken from the buffer until a batch polls them out.
     */
    private final PushQueue queue = new PushQueue();

    /**
     * Open connections reused across batches. Dead ones are pruned before each valid push, and
     * failing ones are removed and closed.
     */
    private Collection<PushNotificationConnection> connections;

    protected PushQueueManager()
    {
        jamfLog.debug("Creating New Instance of APNSQueueManager");
        this.threadSafeBuffer = new Vector<PushNotification<?, ?>>();
        // The instance does not count as alive until getInstance or run sets the flag.
        this.isAlive = false;
        this.connections = new LinkedList<PushNotificationConnection>();
    }

    @Override
    public void run()
    {
        // Set here as well, so the loop runs even when started without getInstance.
        isAlive = true;

        jamfLog.debug("Starting APNSQueueManager run loop");

        try
        {
            while (keepRunning())
            {
                if (ThreadPool.shouldNotContinue())
                {
                    jamfLog.warn("Webapp shutdown, the APNS queue is being interrupted for server shutdown.");
                    return;
                }
                // Read on every pass, so a settings change applies to the next batch. The value is
                // in seconds, so a delay of 3 becomes a 3000 ms sleep below.
                int delay = getDelay();

                try
                {

                    boolean sentItems = sendNextBatch();

                    try
                    {
                        // After a batch that sent or failed anything, the loop waits the
                        // configured delay. An empty or rejected-only batch polls again after half
                        // a second.
                        if (sentItems)
                        {
                            Thread.sleep(delay * 1000);
                        } else
                        {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e)
                    {
                        // no biggie
                    }

                } catch (PushNotificationException e)
                {
                    // A PushNotificationException is only logged, and the loop goes on. Any other
                    // exception ends the loop in the outer catch.
                    jamfLog.debug(e.getLocalizedTitle(), e);
                }
            }
        } catch (Exception e)
        {
            jamfLog.error("WARNING: An Exception has caused the APNSQueueManager run loop to exit");
            jamfLog.error("Exception (" + e.getClass() + "): ", e);
            jamfLog.debug("Exception", e);
            // Both flags are cleared together under the class lock, so the next getInstance
            // submits a fresh loop.
            synchronized (PushQueueManager.class)
            {
                isAlive = false;
                isRunning = false;
            }
        }

    }

    /**
     * Clears isRunning in the same locked step that sees isAlive false, so getInstance cannot
     * revive a loop that has already decided to exit.
     */
    private boolean keepRunning()
    {
        synchronized (PushQueueManager.class)
        {
            if (!isAlive)
            {
                isRunning = false;
            }
            return isAlive;
        }
    }

    /**
     * Sends the next batch of push notifications.
     *
     * @return true if anything was sent or failed. False if nothing was attempted
     * @throws PushNotificationException on error
     */
    protected boolean sendNextBatch() throws PushNotificationException
    {
        // Read once per batch, so one batch never mixes two size settings.
        int batchSize = getBatchSize();
        // Drains the whole buffer into the queue. Each pass peeks the first element, offers it to
        // the queue, then removes it from the buffer by equality.
        while (getNextPushNotifcation() != null)
        {
            PushNotification<?, ?> push = getNextPushNotifcation();
            jamfLog.debug("Adding push (" + push.getClass().getSimpleName() + ") to queue: " + push);
            queue.offer(push);
            removePushNotification(push);
        }

        List<PushNotification<?, ?>> notificationsToSend = new ArrayList<PushNotification<?, ?>>();
        // Takes at most batchSize pushes. For example, with 5 queued and a size of 3, three are
        // sent now and two wait. A size of zero or less sends nothing.
        for (int i = 0; i < batchSize; i++)
        {
            PushNotification<?, ?> push = queue.poll();
            if (null == push)
            {
                break;
            }

            notificationsToSend.add(push);
        }

        List<PushNotification<?, ?>> sent = new LinkedList<PushNotification<?, ?>>();
        // Results are tracked per connection so that a later flush failure can move exactly that
        // connection's pushes from sent to failed.
        HashMap<PushNotificationConnection, Collection<PushNotification<?, ?>>> sentByConnection = new HashMap<PushNotificationConnection, Collection<PushNotification<?, ?>>>();
        List<PushNotification<?, ?>> failed = new LinkedList<PushNotification<?, ?>>();
        HashMap<PushNotificationConnection, Collection<PushNotification<?, ?>>> failedByConnection = new HashMap<PushNotificationConnection, Collection<PushNotification<?, ?>>>();
        List<PushNotification<?, ?>> rejected = new LinkedList<PushNotification<?, ?>>();

        for (PushNotification<?, ?> push : notificationsToSend)
        {
            PushNotificationConnection connection = null;
            try
            {
                if (push.isValid())
                {
                    CollectionUtils.remove(connections, new Selector<PushNotificationConnection>()
                    {
                        @Override
                        public boolean matches(PushNotificationConnection o)
                        {
                            return !o.isAlive();
                        }
                    });

                    // The first live connection the push accepts is reused.
                    for (PushNotificationConnection conn : connections)
                    {
                        if (push.isApplicableForConnection(conn))
                        {
                            connection = conn;
                            break;
                        }
                    }

                    if (null == connection)
                    {
                        // If no connection fits, the push builds and opens its own. It is
                        // registered only after open succeeds, and a failure falls into the catch
                        // below.
                        connection = push.createNewPushConnection();
                        connection.open();
                        connections.add(connection);
                    }

                    // The push counts as sent once written. The flush loop below can still turn it
                    // into a failure.
                    connection.sendNotification(push);

                    jamfLog.debug("Sending batch push (" + push.getClass().getSimpleName() + ") to queue: " + push);
                    sent.add(push);
                    MapUtils.mapIntoCollection(sentByConnection, connection, push);
                } else
                {
                    // Invalid pushes are only logged below. They are not retried or reported as
                    // failed.
                    rejected.add(push);
                }

            } catch (Exception e)
            {
                jamfLog.warn("Error sending push notification " + push + " to connection " + connection + ". " + e.getLocalizedMessage());
                failed.add(push);
                MapUtils.mapIntoCollection(failedByConnection, connection, push);
                // The failing connection is dropped and closed, so the next push that needs one
                // opens a new connection.
                connections.remove(connection);
                closeConnection(connection);
            }
        }

        // Iterates over a copy because the catch removes entries from connections.
        for (PushNotificationConnection conn : new LinkedList<PushNotificationConnection>(connections))
        {
            try
            {
                conn.flush();
            } catch (Exception e)
            {
                Collection<PushNotification<?, ?>> pushesSentByConnection = sentByConnection.get(conn);
                if (pushesSentByConnection != null)
                {
                    sent.removeAll(pushesSentByConnection);
                    failed.addAll(pushesSentByConnection);
                    MapUtils.mapIntoCollection(failedByConnection, conn, pushesSentByConnection);
                }
                connections.remove(conn);
                closeConnection(conn);
                jamfLog.warn("Unable to flush connection " + conn);
                jamfLog.debug("Unable to flush connection", e);
            }
        }

        if (!rejected.isEmpty())
        {
            jamfLog.warn("The push queue rejected the following notifications: " + rejected);
        }

        // Failed pushes go back into the buffer, so the next batch drains them into the queue and
        // retries them.
        addAllPushNotifications(failed);
        for (PushNotificationConnection connection : failedByConnection.keySet())
        {
            Collection<PushNotification<?, ?>> failedPushes = failedByConnection.get(connection);

            pushesFailed(failedPushes, connection);
        }

        pushesSent(sent);

        // A batch with nothing to send closes every connection, so none are held open while idle.
        if (notificationsToSend.isEmpty())
        {
            for (PushNotificationConnection conn : connections)
            {
                closeConnection(conn);
            }
            connections.clear();
        }

        if (!queue.isEmpty())
        {
            jamfLog.debug(queue.size() + " devices left in the APNS Queue");
        }

        // Rejected pushes do not count, so a rejected-only batch gets the short sleep.
        return !sent.isEmpty() || !failed.isEmpty();
    }

    void pushesFailed(Collection<PushNotification<?, ?>> failedPushes, PushNotificationConnection connection)
    {
        PushNotificationUtility.pushesFailed(failedPushes, connection);
    }

    void pushesSent(Collection<PushNotification<?, ?>> sent)
    {
        // Notify the world that the push notification was sent
        PushNotificationUtility.pushesSent(sent);
    }

    int getDelay()
    {
        // Read from the settings on each call, in seconds as used by run.
        return PushNotificationSettingsHelper.getPushNotificationSettings().getDelayBetweenPushBatches();
    }

    int getBatchSize()
    {
        return PushNotificationSettingsHelper.getPushNotificationSettings().getMaxPushBatchSize();
    }

    /**
     * Takes effect only at the next keepRunning check, after the current batch and sleep finish.
     */
    public void kill()
    {
        isAlive = false;
    }

    /**
     * Buffer shared between callers adding notifications and the run loop.
     */
    private final Vector<PushNotification<?, ?>> threadSafeBuffer;

    // so don't shut down until someone tells me to
    private volatile boolean isAlive;

    // Guarded by the class lock; true while a run loop has been submitted and has not yet exited.
    private boolean isRunning;

    public boolean addAllPushNotifications(Collection<? extends PushNotification<?, ?>> pushNotifications)
    {
        // Callable from any thread because Vector synchronises each call. Returns true when the
        // buffer changed.
        return threadSafeBuffer.addAll(pushNotifications);
    }


    private PushNotification<?, ?> getNextPushNotifcation()
    {
        try
        {
            // Vector throws on an empty buffer, so null here means nothing is waiting.
            return threadSafeBuffer.firstElement();
        } catch (NoSuchElementException e)
        {
            return null;
        }
    }

    private void removePushNotification(PushNotification<?, ?> pushNotification)
    {
        // Vector.remove deletes the first element equal to the argument.
        threadSafeBuffer.remove(pushNotification);
    }

    private static void closeConnection(PushNotificationConnection conn)
    {
        try
        {
            // Only live connections are closed. Errors are logged and not rethrown, so one bad
            // connection does not stop a batch or a shutdown.
            if (conn.isAlive())
            {
                conn.close();
            }
        } catch (Exception e)
        {
            jamfLog.error("Unable to close push connection " + conn + ": " + e.getLocalizedMessage());
            jamfLog.debug("Unable to close push connection", e);
        }
    }

    public int getQueueSize()
    {
        // Counts pushes queued for sending, not those still in the buffer.
        return queue.size();
    }
}
