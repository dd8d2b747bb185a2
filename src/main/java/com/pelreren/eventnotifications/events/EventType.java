/*
 * Base of the server's events. Each subclass passes its own identifier and the GenericEventShell
 * of the object the event concerns. Both are set once at construction and cannot change
 * afterwards.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * An event the server reports to the monitors registered for its identifier.
 */
public abstract class EventType
{
    public enum EventTypeIdentifier
    {
        JSSShutdown, MobileDevicePushSent, MobileDeviceUnEnrolled, PatchSoftwareTitleUpdated, PushSent, UnknownEvent
    }

    private final EventTypeIdentifier identifier;
    private final GenericEventShell eventObject;

    /**
     * Protected, so only subclasses choose the identifier; eventObject is stored as given, without
     * a null check.
     */
    protected EventType(EventTypeIdentifier identifier, GenericEventShell eventObject)
    {
        this.identifier = identifier;
        this.eventObject = eventObject;
    }

    public EventTypeIdentifier getIdentifier()
    {
        return identifier;
    }

    public GenericEventShell getEventObject()
    {
        return eventObject;
    }
}
