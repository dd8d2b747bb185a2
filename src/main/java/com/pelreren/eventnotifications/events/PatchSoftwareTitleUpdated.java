package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * A patch software title took an updated definition from the patch feed.
 */
public class PatchSoftwareTitleUpdated extends EventType
{
    /**
     * The shell names the patch software title whose definition was updated.
     */
    public PatchSoftwareTitleUpdated(GenericEventShell eventObject)
    {
        super(EventTypeIdentifier.PatchSoftwareTitleUpdated, eventObject);
    }
}
