package com.pelreren.jss.exceptions.pushnotification;

/**
 * Thrown on a cluster node that is not the master: only the master sends push notifications.
 */
public class SlaveCannotSendPushNotificationException extends PushNotificationException
{
    private static final long serialVersionUID = 1L;

    public SlaveCannotSendPushNotificationException()
    {
        // Fixed title and message, so every refusal reads the same. There is no cause.
        super("Push notifications not sent", "Only the master node of the cluster can send push notifications");
    }
}
