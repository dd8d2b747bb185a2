package com.pelreren.jss.eventnotification.eventobjects;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * The server itself as the subject of an event.
 */
public class JSSEvent
{
    /**
     * A new shell is built on every call.
     */
    public GenericEventShell getShellObject()
    {
        return new GenericEventShell("JSS", null);
    }
}
