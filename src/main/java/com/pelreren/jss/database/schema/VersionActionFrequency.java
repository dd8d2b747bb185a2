package com.pelreren.jss.database.schema;

/**
 * How often a version action runs.
 */
public enum VersionActionFrequency
{
    /** Once, for the version it names. */
    RUN_ONCE,
    /** On every upgrade after its version as well. */
    RUN_EVERY_UPGRADE
}
