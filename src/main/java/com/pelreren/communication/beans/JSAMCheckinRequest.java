/*
 * Carries an infrastructure manager's check-in fields and exposes them only through getters.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An infrastructure manager's check-in: its system and the applications installed on it.
 */
public class JSAMCheckinRequest
{
    private String operatingSystem;
    private String osVersion;
    private String lastReportedIp;
    @XmlElementWrapper(name = "installedApplications")
    @XmlElement(name = "application")
    private List<JSAMServiceApplicationInstance> installedApplications = new ArrayList<JSAMServiceApplicationInstance>();

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public String getLastReportedIp()
    {
        return lastReportedIp;
    }

    public List<JSAMServiceApplicationInstance> getInstalledApplications()
    {
        return installedApplications;
    }
}
