package com.pelreren.jss.objects.metrics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One bucket of an object count metric: the object type, the value counted (for example an OS
 * version, or "" for all objects of the type) and how many objects have it. Sent in metrics
 * reports by its fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FreqWrapper
{
    /**
     * Binding is by field, so these field names are the element names in the report XML; renaming
     * one changes what is sent.
     */
    private String type;
    private String metricType;
    private int count;

    /** For XML binding. */
    private FreqWrapper()
    {
    }

    /**
     * Use "" as metricType for the bucket that counts all objects of the type.
     */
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
