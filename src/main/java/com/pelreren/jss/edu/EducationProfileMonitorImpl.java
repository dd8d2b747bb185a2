/*
 * Forwards device and user changes to the push service's queue while alive is true. start()
 * submits the service's process() loop to the thread pool at most once, and die() clears alive and
 * cancels that task with interruption. Because start() also checks alive, calling it after die()
 * starts nothing.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Hands changed devices to the education push service, whose loop start() runs on the thread
 * pool. After die() the loop is stopped and nothing more is handed on.
 */
public class EducationProfileMonitorImpl implements EducationProfileMonitor
{
    private static final Logger jamfLog = Logger.getLogger(EducationProfileMonitorImpl.class);
    private static final EducationProfileMonitorImpl instance = new EducationProfileMonitorImpl();

    private final EducationPushService educationPushService = new EducationPushServiceImpl();
    /**
     * Volatile, so calls on other threads see die() at once without taking the lock.
     */
    private volatile boolean alive = true;
    /**
     * Set and read only inside the synchronized start() and die(); it stays null until start()
     * submits the loop.
     */
    private Future<?> pushLoop;

    private EducationProfileMonitorImpl()
    {
    }

    public static EducationProfileMonitor getInstance()
    {
        return instance;
    }

    public EducationPushService getEducationPushService()
    {
        return educationPushService;
    }

    /** Starts the push service's loop, once. */
    public synchronized void start()
    {
        if (alive && pushLoop == null)
        {
            pushLoop = ThreadPool.getInstance().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stays in the loop until interrupted, which die() does through cancel(true).
                    educationPushService.process();
                }
            });
        }
    }

    @Override
    public void updateDevice(int mobileDeviceId)
    {
        if (alive)
        {
            educationPushService.queueMobileDeviceUpdate(mobileDeviceId);
        }
    }

    /** A queued update of a deleted device finds no device when it comes due and is dropped. */
    @Override
    public void deleteDevice(int mobileDeviceId)
    {
        jamfLog.debug("Mobile device " + mobileDeviceId + " deleted; a queued education update of it is dropped when due");
    }

    @Override
    public void updateDevicesOfUsers(Collection<Integer> userIds)
    {
        for (Integer userId : userIds)
        {
            // Runs one query per user and passes each mobile device assigned to that user to
            // updateDevice, which ignores it once die() has run. Users with no devices, or an
            // empty collection, queue nothing.
            DataSource.runSelect("SELECT object_id FROM user_objects WHERE object_type = ? AND user_object_id = ?", jamfLog, new RsFunction<Void>()
            {
                @Override
                public Void apply(ResultSet rs) throws SQLException
                {
                    while (rs != null && rs.next())
                    {
                        updateDevice(rs.getInt(1));
                    }
                    return null;
                }
            }, Site.MOBILE_DEVICE_OBJECT_TYPE, userId);
        }
    }

    public synchronized void die()
    {
        alive = false;
        if (pushLoop != null)
        {
            // If die() runs before start(), there is no task to cancel, and alive stays false, so
            // start() never submits one.
            pushLoop.cancel(true);
        }
    }
}
