package com.pelreren.communication.beans;

import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * How many objects of each type (and value) the server holds, in a full metrics report.
 */
public class FrequencyDistributions
{
    /**
     * Starts empty and is never null; entries are added through the returned list.
     */
    private List<FreqWrapper> frequencyDistribution = new ArrayList<>();

    public List<FreqWrapper> getFrequencyDistribution()
    {
        return frequencyDistribution;
    }
}
