package com.pelreren.jss.server;

/**
 * Versions of this build.
 */
public class Versions
{
    /**
     * The version of this code, in the form the schema change actions name (see
     * database/schema/changeactions); it is stored in db_schema_information once the schema is
     * brought up to it.
     */
    private static final String JSS_VERSION = "9.97";

    public static String getJssVersion()
    {
        return JSS_VERSION;
    }
}
