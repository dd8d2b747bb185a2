package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.pushnotification.PushNotification;

import java.util.LinkedList;

/**
 * The notifications waiting for the push loop, first in first out.
 */
public class PushQueue extends LinkedList<PushNotification<?, ?>>
{
    /**
     * Declared because LinkedList is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
