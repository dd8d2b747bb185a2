package com.pelreren.communication.beans;

/**
 * The kinds of command the server sends to an infrastructure manager.
 */
public enum JSAMCommandType
{
    /**
     * Sent by constant name, so renaming a constant changes the wire text.
     */
    LPS_SETTINGS_UPDATE, HCL_SETTINGS_UPDATE
}
