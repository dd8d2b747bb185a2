package com.pelreren.jss.objects.deployable.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds per-object deployment data cached between scope calculations; emptied on shutdown.
 */
public class DeployableObjectDataCacheManager
{
    /**
     * ConcurrentHashMap, so clear() in shutdown can run while other threads use the map.
     */
    private static final Map<String, Object> caches = new ConcurrentHashMap<String, Object>();

    public static void shutdown()
    {
        caches.clear();
    }
}
