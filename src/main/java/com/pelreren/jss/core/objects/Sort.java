package com.pelreren.jss.core.objects;

/**
 * Orders results by one field, ascending unless desc is set.
 */
public class Sort
{
    private final String field;
    /**
     * False means ascending. Both fields are final, so a Sort never changes once built.
     */
    private final boolean desc;

    public Sort(String field, boolean desc)
    {
        this.field = field;
        this.desc = desc;
    }

    public String getField()
    {
        return field;
    }

    public boolean isDesc()
    {
        return desc;
    }
}
