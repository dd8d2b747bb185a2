package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;

/**
 * Hands out a new connection for each request that runs side by side with others, since one
 * VppServiceConnection serves one caller at a time.
 */
public class VppServiceConnGenerator
{
    public VppServiceConnection generate()
    {
        // Each call gives a new connection, which its caller must shut down.
        return new VppServiceConnection();
    }
}
