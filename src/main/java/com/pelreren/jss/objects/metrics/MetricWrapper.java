/*
 * Wraps a name and a value as a MetricHolder tagged with its type, turning the value into its
 * string form.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.MetricHolder;

/**
 * Makes the typed values of a metrics report.
 */
public class MetricWrapper
{
    public static MetricHolder createString(String name, String value)
    {
        // A null string is sent as an empty value, not left null.
        return new MetricHolder(name, "string", value == null ? "" : value);
    }

    public static MetricHolder createBool(String name, boolean value)
    {
        return new MetricHolder(name, "boolean", String.valueOf(value));
    }

    public static MetricHolder createInt(String name, int value)
    {
        return new MetricHolder(name, "integer", String.valueOf(value));
    }
}
