package com.pelreren.jss.client.communication.legacy.focus;

/**
 * The eyes-up change a Focus command carries, stored by name in its command attributes.
 */
public enum CasperFocusEyesUpState
{
    /**
     * Constants are stored by name, so renaming one stops stored attributes from matching it.
     */
    EnablingEyesUp, DisablingEyesUp
}
