/*
 * Carries one flag fixed at construction; the package-private constructor means only code in this
 * package creates it.
 */
package com.pelreren.jss.objects.system.clustering;

/**
 * The clustering state of this node.
 */
public class Clustering
{
    private final boolean clusteringEnabled;

    Clustering(boolean clusteringEnabled)
    {
        this.clusteringEnabled = clusteringEnabled;
    }

    public boolean isClusteringEnabled()
    {
        return clusteringEnabled;
    }
}
