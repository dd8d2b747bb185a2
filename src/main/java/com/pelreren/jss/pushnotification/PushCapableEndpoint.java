package com.pelreren.jss.pushnotification;

/**
 * Something that can be asked through a push notification to check in for its queued commands.
 */
public interface PushCapableEndpoint
{
    /**
     * The push that asks this endpoint to check in.
     */
    PushNotification<?, ?> getCheckInNotification();

    /**
     * Where the commands that push is for are queued.
     */
    CommandQueueInformation getCommandQueueInformation();
}
