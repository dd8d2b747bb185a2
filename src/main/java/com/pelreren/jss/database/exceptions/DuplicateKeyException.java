/*
 * Unchecked exception for duplicate-key failures, built from a message, a cause or both;
 * DUPLICATE_KEY_SQL_STATE holds "23000", the standard SQLSTATE class for integrity constraint
 * violations.
 */
package com.pelreren.jss.database.exceptions;

public class DuplicateKeyException extends RuntimeException {
    public static final String DUPLICATE_KEY_SQL_STATE = "23000";

    public DuplicateKeyException(String message) {
        super(message);
    }

    public DuplicateKeyException(Throwable throwable) {
        super(throwable);
    }

    public DuplicateKeyException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
