package com.pelreren.jss.objects;

import com.pelreren.jss.pushnotification.CommandQueueInformation;

/**
 * An endpoint that is woken by push notifications to fetch its queued commands.
 */
public interface PushNotificationCapable
{
    /**
     * The queue of commands the endpoint fetches after a push wakes it.
     */
    CommandQueueInformation getCommandQueueInformation();
}
