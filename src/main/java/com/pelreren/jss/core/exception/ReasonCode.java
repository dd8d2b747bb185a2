package com.pelreren.jss.core.exception;

/**
 * Why a request was rejected.
 */
public enum ReasonCode
{
    /**
     * Each ValidationException carries one of these as the reason it was raised.
     */
    FIELD_REQUIRED,
    INVALID_FIELD,
    INVALID_ID,
    INVALID_SIZE,
    INVALID_STATE,
    INVALID_ACTIVATION_CODE
}
