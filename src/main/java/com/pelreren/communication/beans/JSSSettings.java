package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's settings in a full metrics report.
 */
public class JSSSettings
{
    /**
     * Starts empty and is never null; counts are added through the returned list.
     */
    private List<MetricHolder> jssObjectCount = new ArrayList<>();

    public List<MetricHolder> getJssObjectCount()
    {
        return jssObjectCount;
    }
}
