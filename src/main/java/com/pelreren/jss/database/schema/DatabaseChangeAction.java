package com.pelreren.jss.database.schema;

/**
 * A version action that changes data rather than checking it; run like any DatabaseVersionAction
 * once it carries @VersionChange.
 */
public abstract class DatabaseChangeAction extends DatabaseVersionAction
{
}
