package com.pelreren.jss.pushnotification;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;

import java.io.IOException;

/**
 * A connection to a push service.
 */
public interface PushNotificationConnection
{
    /**
     * In APNSConnection the output stream is made here, so sending before open fails.
     */
    void open() throws IOException, PushNotificationException;

    /**
     * Sending may only buffer; delivery is confirmed by flush.
     */
    void sendNotification(PushNotification<?, ?> push) throws IOException, PushNotificationException;

    /**
     * Makes sure everything sent so far has reached the service.
     */
    void flush() throws IOException;

    void close() throws IOException;

    boolean isAlive();

    /**
     * The error domain recorded on commands whose push failed on this connection.
     */
    String getErrorDomain();
}
