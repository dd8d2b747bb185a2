package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.mdm.actions.requests.MDMError;

import java.util.Collection;

/**
 * The parts of a device's command status report that do not depend on how it was encoded.
 */
public interface MDMRequestDataLayer
{
    /**
     * The UUID of the command the report is about, or null when it names none (an Idle report).
     */
    String getCommandUUID();

    /**
     * Must not be null; StatusUpdate copies it on construction.
     */
    Collection<? extends MDMError> getErrorChain();

    /**
     * The report as the device sent it.
     */
    String getRawText();
}
