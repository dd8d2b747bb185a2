package com.pelreren.jss.eventnotification;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.EventType.EventTypeIdentifier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Hands the events that occur to the monitors registered for their identifier.
 */
public class JAMFEventNotificationCenter
{
    private static final Logger jamfLog = Logger.getLogger(JAMFEventNotificationCenter.class);
    private static final JAMFEventNotificationCenter INSTANCE = new JAMFEventNotificationCenter();

    /**
     * Receives the events of the identifiers it is registered for.
     */
    public interface Monitor
    {
        void eventOccurred(EventType event);
    }

    /**
     * Copy-on-write lists let monitors be registered while an event is being handed out. A
     * dispatch in progress goes on over the list as it was.
     */
    private final Map<EventTypeIdentifier, List<Monitor>> monitors = new ConcurrentHashMap<EventTypeIdentifier, List<Monitor>>();

    public static JAMFEventNotificationCenter getInstance()
    {
        return INSTANCE;
    }

    public void registerMonitor(EventTypeIdentifier identifier, Monitor monitor)
    {
        // computeIfAbsent makes one list per identifier even when two registrations race. A
        // monitor registered twice is called twice.
        monitors.computeIfAbsent(identifier, k -> new CopyOnWriteArrayList<Monitor>()).add(monitor);
    }

    public boolean areMonitorsRegisteredFor(EventTypeIdentifier identifier)
    {
        List<Monitor> list = monitors.get(identifier);
        return list != null && !list.isEmpty();
    }

    /**
     * A monitor that fails is logged and does not keep the others from the event.
     */
    public void eventOccurred(EventType event)
    {
        List<Monitor> list = monitors.get(event.getIdentifier());
        if (list == null)
        {
            return;
        }
        // Monitors run on the caller's thread, in the order they were registered.
        for (Monitor monitor : list)
        {
            try
            {
                monitor.eventOccurred(event);
            }
            catch (Exception e)
            {
                jamfLog.error("Event monitor failed for " + event.getIdentifier(), e);
            }
        }
    }
}
