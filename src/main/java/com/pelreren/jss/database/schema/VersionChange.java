package com.pelreren.jss.database.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DatabaseVersionAction for the runner, with the version it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionChange
{
    /**
     * The version the action belongs to; with RUN_ONCE it runs for this version only.
     */
    String version();

    /**
     * Unless set, the action runs once the tables match the schema resource.
     */
    VersionActionOrder order() default VersionActionOrder.AFTER_CHANGE_ACTIONS;

    /** Lower runs first within a phase. */
    int priority() default Integer.MAX_VALUE;

    /** When true, a failure of this action stops the start. */
    boolean haltStartup() default false;

    VersionActionFrequency frequency() default VersionActionFrequency.RUN_ONCE;
}
