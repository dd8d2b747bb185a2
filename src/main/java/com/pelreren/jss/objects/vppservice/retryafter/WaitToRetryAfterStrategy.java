package com.pelreren.jss.objects.vppservice.retryafter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.log4j.Logger;

/**
 * Waits out a Retry-After time and sends the request again. The time is kept per VPP admin account
 * (one service token), so every request for that account waits until it has passed.
 */
public class WaitToRetryAfterStrategy extends RetryAfterStrategy
{
    private static final Logger jamfLog = Logger.getLogger(WaitToRetryAfterStrategy.class);
    /**
     * -1 keys the single time shared by all requests made without an account's token.
     */
    private static final int NO_ADMIN_ID = -1;
    /**
     * Static and shared by every instance, so all strategies built for the same admin ID see one
     * time.
     */
    private static final Map<Integer, Long> retryAfterByAdminId = new ConcurrentHashMap<Integer, Long>();

    private final int adminId;

    /**
     * Private: instances come only from forAdminId and forNoAdminId.
     */
    private WaitToRetryAfterStrategy(int adminId)
    {
        this.adminId = adminId;
    }

    public static WaitToRetryAfterStrategy forAdminId(int adminId)
    {
        return new WaitToRetryAfterStrategy(adminId);
    }

    /** For requests not made with an account's token, such as the service directory. */
    public static WaitToRetryAfterStrategy forNoAdminId()
    {
        return new WaitToRetryAfterStrategy(NO_ADMIN_ID);
    }

    @Override
    public void handleExistingRetryAfterTime(long now)
    {
        // Reads a time another request of this account may have stored; none, or one already
        // passed, means no wait.
        Long retryAfter = retryAfterByAdminId.get(adminId);
        if (retryAfter != null && retryAfter > now)
        {
            waitUntil(retryAfter, now);
        }
    }

    @Override
    public boolean handle503Response(HttpMethod method, long now)
    {
        Long retryAfter = getRetryAfterTime(method, now);
        if (retryAfter == null)
        {
            // No readable Retry-After: the request is not sent again.
            return false;
        }
        // Stored before sleeping, so other requests for the account wait too in the meantime.
        retryAfterByAdminId.put(adminId, retryAfter);
        return waitUntil(retryAfter, now);
    }

    private boolean waitUntil(long retryAfter, long now)
    {
        // The logged gap can be zero or negative when the named time has already passed.
        jamfLog.debug("VPP service asked to retry after " + (retryAfter - now) + " ms (admin account " + adminId + ")");
        try
        {
            // A time already passed skips the sleep and still returns true, so the request is sent
            // again at once.
            if (retryAfter > now)
            {
                // Blocks the calling thread for the whole gap, for example 120000 ms for
                // "Retry-After: 120".
                Thread.sleep(retryAfter - now);
            }
            // Removes the entry only if it still holds this time, so a newer time stored by a
            // later 503 is kept.
            retryAfterByAdminId.remove(adminId, retryAfter);
            return true;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; false so the request is not sent again.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
