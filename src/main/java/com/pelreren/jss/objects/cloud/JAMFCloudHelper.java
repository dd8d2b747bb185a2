package com.pelreren.jss.objects.cloud;

/**
 * Tells whether this server runs as a hosted (cloud) instance, set by the system property
 * com.pelreren.jss.hosted.
 */
public class JAMFCloudHelper
{
    public static boolean isHosted()
    {
        // True only when the property is set to "true", in any case; an unset property gives
        // false.
        return Boolean.getBoolean("com.pelreren.jss.hosted");
    }
}
