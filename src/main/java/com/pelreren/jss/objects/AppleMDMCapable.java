package com.pelreren.jss.objects;

import com.pelreren.jss.pushnotification.PushCapableEndpoint;

/**
 * An endpoint that is managed through Apple's MDM protocol, and so is asked to check in through
 * push notifications.
 */
public interface AppleMDMCapable extends PushCapableEndpoint
{
    /**
     * Same signature as CRUDObject.getID, so a CRUDObject subclass meets it without more code.
     */
    int getID();

    DeviceType getManageableType();

    /**
     * Records whether the endpoint must send a TokenUpdate (its push token) before it can be pushed.
     */
    void updateRequiresTokenUpdate(boolean requiresTokenUpdate);
}
