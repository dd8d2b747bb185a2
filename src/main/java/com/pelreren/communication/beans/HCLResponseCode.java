package com.pelreren.communication.beans;

/**
 * Whether a healthcare listener action was taken (HCL_ACK) or refused (HCL_ERROR).
 */
public enum HCLResponseCode
{
    /**
     * Sent by constant name, so renaming a constant changes the wire text.
     */
    HCL_ACK, HCL_ERROR
}
