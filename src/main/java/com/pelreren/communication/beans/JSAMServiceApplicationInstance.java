package com.pelreren.communication.beans;

/**
 * One application an infrastructure manager reports as installed, with the settings version it
 * currently runs, its own version and status.
 */
public class JSAMServiceApplicationInstance
{
    private String symbolicName;
    /**
     * An Integer, so a missing settings version stays null rather than reading as 0.
     */
    private Integer settingsVersion;
    private String version;
    private String status;

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public Integer getSettingsVersion()
    {
        return settingsVersion;
    }

    /**
     * @return the application's own (bundle) version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return the application's status as JSON, or null when it reported none
     */
    public String getStatus()
    {
        return status;
    }
}
