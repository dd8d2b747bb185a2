package com.pelreren.jss.objects.mobiledeviceapp;

/**
 * The managed app configuration of an app: the dict (plist XML) sent to the devices with the
 * app, and whether it changed since the last save.
 */
public class ManagedAppConfiguration
{
    /**
     * An empty dict until set; a read may replace it with null from the column.
     */
    private String configurationPlist = "<dict/>";
    /**
     * setConfigurationPlist does not set this; callers must.
     */
    private boolean changed;

    public String getConfigurationPlist()
    {
        return configurationPlist;
    }

    public void setConfigurationPlist(String configurationPlist)
    {
        this.configurationPlist = configurationPlist;
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }
}
