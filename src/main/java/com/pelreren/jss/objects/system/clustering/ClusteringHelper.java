package com.pelreren.jss.objects.system.clustering;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clustering state of this node. A node is clustered when the system property
 * com.pelreren.jss.clustering.enabled is true; it is the master unless
 * com.pelreren.jss.clustering.master is false. The last change time of each object type is kept so
 * that nodes can tell when to refresh.
 */
public class ClusteringHelper
{
    /**
     * Several threads can record times without extra locking. A later time for the same object
     * type replaces the earlier one.
     */
    private static final Map<Integer, Long> lastRefreshTimes = new ConcurrentHashMap<Integer, Long>();

    public static Clustering getClustering()
    {
        return new Clustering(isClusteringEnabled());
    }

    public static boolean isClusteringEnabled()
    {
        // True only when the property is "true", ignoring case. An unset property means not
        // clustered.
        return Boolean.getBoolean("com.pelreren.jss.clustering.enabled");
    }

    public static boolean isMasterClusterNode()
    {
        // Unset, or any value but "false" in any case, makes this node the master. A node with no
        // setting is therefore master.
        return !"false".equalsIgnoreCase(System.getProperty("com.pelreren.jss.clustering.master"));
    }

    public static void updateLastRefreshTime(int objectTypeId, long epoch)
    {
        lastRefreshTimes.put(objectTypeId, epoch);
    }
}
