package com.pelreren.jss.core.objects;

/**
 * Outcome of a login attempt, recorded with each login event.
 */
public enum LoginStatus
{
    /**
     * Each login event records exactly one of these outcomes.
     */
    SUCCESSFUL,
    NOT_AUTHORIZED,
    LOCKED_OUT
}
