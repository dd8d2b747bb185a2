package com.pelreren.jss.core.objects;

/**
 * Error states a Healthcare Listener reports; BIND_ERROR means its port could not be bound.
 */
public enum HclStatusCode
{
    /**
     * Read from the status JSON, so the constant names must match what the listener reports.
     */
    ERROR,
    BIND_ERROR
}
