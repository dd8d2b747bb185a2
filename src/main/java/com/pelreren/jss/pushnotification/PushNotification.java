package com.pelreren.jss.pushnotification;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;

/**
 * A notification for one endpoint, sent through a connection of type C.
 */
public abstract class PushNotification<E extends PushCapableEndpoint, C extends PushNotificationConnection>
{
    /**
     * May be null; getCommandQueueInformation allows for that.
     */
    private final E endPoint;

    protected PushNotification(E endPoint)
    {
        this.endPoint = endPoint;
    }

    public E getEndPoint()
    {
        return endPoint;
    }

    /**
     * The queue of the endpoint, whose pending commands are stamped when the push is sent.
     */
    public CommandQueueInformation getCommandQueueInformation()
    {
        // Null when there is no endpoint, so callers must handle a null queue.
        return endPoint == null ? null : endPoint.getCommandQueueInformation();
    }

    /**
     * Whether the notification has what it needs to be sent (a token, for instance).
     */
    public abstract boolean isValid();

    /**
     * Whether the notification can be sent through this open connection.
     */
    public abstract boolean isApplicableForConnection(PushNotificationConnection connection);

    /**
     * A new, not yet opened, connection this notification can be sent through.
     */
    public abstract C createNewPushConnection() throws PushNotificationException;
}
