/*
 * Collects the metrics report fields through setters only. The device counts are plain ints, while
 * the two nested sections are objects that may be left out.
 */
package com.pelreren.communication.beans;

/**
 * The metrics report the server sends: its version, install UUID, licence type and device counts,
 * and at the full collection level its object counts and settings.
 */
public class JSSMetricsRequest
{
    private String jssVersion;
    private String jssUuid;
    private String licenseType;
    /**
     * The five count fields start at 0, so a count that is never set reads as zero devices rather
     * than as missing.
     */
    private int managedDevices;
    private int managedPersonalDevices;
    private int managedMacs;
    private int inventoryOnlyDevices;
    private int inventoryOnlyMacs;
    /**
     * Both sections stay null until set, which is how a report below the full collection level
     * leaves them out.
     */
    private FrequencyDistributions frequencyDistributions;
    private JSSSettings jssSettings;

    public void setJssVersion(String jssVersion)
    {
        this.jssVersion = jssVersion;
    }

    public void setJssUuid(String jssUuid)
    {
        this.jssUuid = jssUuid;
    }

    public void setLicenseType(String licenseType)
    {
        this.licenseType = licenseType;
    }

    public void setManagedDevices(int managedDevices)
    {
        this.managedDevices = managedDevices;
    }

    public void setManagedPersonalDevices(int managedPersonalDevices)
    {
        this.managedPersonalDevices = managedPersonalDevices;
    }

    public void setManagedMacs(int managedMacs)
    {
        this.managedMacs = managedMacs;
    }

    public void setInventoryOnlyDevices(int inventoryOnlyDevices)
    {
        this.inventoryOnlyDevices = inventoryOnlyDevices;
    }

    public void setInventoryOnlyMacs(int inventoryOnlyMacs)
    {
        this.inventoryOnlyMacs = inventoryOnlyMacs;
    }

    public void setFrequencyDistributions(FrequencyDistributions frequencyDistributions)
    {
        this.frequencyDistributions = frequencyDistributions;
    }

    public void setJssSettings(JSSSettings jssSettings)
    {
        this.jssSettings = jssSettings;
    }
}
