package com.pelreren.jss.objects.metrics;

/**
 * One bucket of an object count metric: the object type, the value counted (for example an OS
 * version, or "" for all objects of the type) and how many objects have it.
 */
public class FreqWrapper
{
    private final String type;
    private final String metricType;
    private final int count;

    public FreqWrapper(String type, String metricType, int count)
    {
        this.type = type;
        this.metricType = metricType;
        this.count = count;
    }

    public String getType()
    {
        return type;
    }

    public String getMetricType()
    {
        return metricType;
    }

    public int getCount()
    {
        return count;
    }
}
