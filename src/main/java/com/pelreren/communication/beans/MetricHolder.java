package com.pelreren.communication.beans;

/**
 * One named value of the server's settings in a metrics report, with its type ("string",
 * "boolean" or "integer").
 */
public class MetricHolder
{
    private String name;
    private String type;
    private String value;

    /**
     * JAXB needs a no-argument constructor to create the bean before it fills the fields.
     */
    public MetricHolder()
    {
    }

    public MetricHolder(String name, String type, String value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
