package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * A mobile device is no longer managed.
 */
public class MobileDeviceUnEnrolled extends EventType
{
    /**
     * The shell names the device that is no longer managed.
     */
    public MobileDeviceUnEnrolled(GenericEventShell eventObject)
    {
        super(EventTypeIdentifier.MobileDeviceUnEnrolled, eventObject);
    }
}
