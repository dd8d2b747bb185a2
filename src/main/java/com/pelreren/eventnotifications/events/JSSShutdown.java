/*
 * Event tagged JSSShutdown, carrying whichever GenericEventShell its creator passes.
 */
package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * The server is shutting down.
 */
public class JSSShutdown extends EventType
{
    public JSSShutdown(GenericEventShell eventObject)
    {
        super(EventTypeIdentifier.JSSShutdown, eventObject);
    }
}
