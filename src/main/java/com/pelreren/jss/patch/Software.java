package com.pelreren.jss.patch;

import com.pelreren.jss.patch.jamfnation.Patch;

import java.util.ArrayList;
import java.util.List;

/**
 * A software title with its patches, newest first, as the patch feed sends it.
 */
public class Software
{
    /**
     * Filled by Gson from the feed's JSON. patches stays empty when the JSON has no patches field.
     */
    private SoftwareTitleSummary summary;
    private List<Patch> patches = new ArrayList<>();

    public SoftwareTitleSummary getSoftwareTitleSummary()
    {
        return summary;
    }

    public List<Patch> getPatches()
    {
        return patches;
    }
}
