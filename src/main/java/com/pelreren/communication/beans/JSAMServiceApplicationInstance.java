package com.pelreren.communication.beans;

/**
 * One application an infrastructure manager reports as installed, with the settings version it
 * currently runs.
 */
public class JSAMServiceApplicationInstance
{
    private String symbolicName;
    private Integer settingsVersion;

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public Integer getSettingsVersion()
    {
        return settingsVersion;
    }
}
