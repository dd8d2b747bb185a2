package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;

/**
 * A push notification was sent to a mobile device.
 */
public class MobileDevicePushSent extends EventType
{
    /**
     * The shell names the device the push was sent to.
     */
    public MobileDevicePushSent(GenericEventShell eventObject)
    {
        super(EventTypeIdentifier.MobileDevicePushSent, eventObject);
    }
}
