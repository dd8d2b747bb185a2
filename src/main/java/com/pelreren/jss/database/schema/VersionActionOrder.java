package com.pelreren.jss.database.schema;

/**
 * The phases of a start in which version actions run, in order.
 */
public enum VersionActionOrder
{
    /** Before the tables are created or changed from the schema resource. */
    BEFORE_CHANGE_ACTIONS,
    /** After the tables match the schema resource. */
    AFTER_CHANGE_ACTIONS,
    /** After the helpers and Spring beans are available. */
    AFTER_HELPERS
}
