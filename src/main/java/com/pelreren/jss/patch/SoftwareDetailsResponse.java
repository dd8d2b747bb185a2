package com.pelreren.jss.patch;

import java.util.ArrayList;
import java.util.List;

/**
 * The patch feed's full definition of one software title: the software and its patches, the
 * extension attributes that report its version, and the names of the applications a computer
 * must have for the title to apply to it.
 */
public class SoftwareDetailsResponse
{
    /**
     * Filled by Gson. The lists stay empty when absent from the JSON, but software can be null.
     */
    private Software software;
    private List<SoftwareTitleExtensionAttribute> extensionAttributes = new ArrayList<>();
    private List<String> requirements = new ArrayList<>();

    public Software getSoftware()
    {
        return software;
    }

    public List<SoftwareTitleExtensionAttribute> getExtensionAttributes()
    {
        return extensionAttributes;
    }

    public List<String> getRequirements()
    {
        return requirements;
    }

    @Override
    public String toString()
    {
        // Handles a response with no software, so any response can be logged. Otherwise it gives
        // the summary, then for example ", 3 patches".
        return software == null ? "no software" : software.getSoftwareTitleSummary() + ", " + software.getPatches().size() + " patches";
    }
}
