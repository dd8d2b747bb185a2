package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * A push notification was sent to an endpoint.
 */
public class PushSent extends EventType
{
    /**
     * The shell names the endpoint the push was sent to.
     */
    public PushSent(GenericEventShell eventObject)
    {
        super(EventTypeIdentifier.PushSent, eventObject);
    }
}
