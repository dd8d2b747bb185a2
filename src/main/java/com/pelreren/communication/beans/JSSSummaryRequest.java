/*
 * Plain getter and setter pairs for the environment and device counts. The one nested object is
 * created with the summary.
 */
package com.pelreren.communication.beans;

/**
 * A summary of the server: where it runs (operating system, web server, Java, database) and how
 * many devices it manages.
 */
public class JSSSummaryRequest
{
    private String operatingSystem;
    /**
     * This and the other string fields stay null until set.
     */
    private String tomcatVersion;
    private String javaVersion;
    private String javaVendor;
    private String javaHome;
    private String databaseType;
    private String databaseDriver;
    /**
     * Both counts start at 0 when they are never set.
     */
    private int managedComputerCount;
    private int managedMobileDeviceCount;
    /**
     * Created here and never reassigned, since there is no setter, so getClientSecuritySettings
     * always returns this same object and callers change it in place.
     */
    private ClientSecuritySettings clientSecuritySettings = new ClientSecuritySettings();

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem)
    {
        this.operatingSystem = operatingSystem;
    }

    public String getTomcatVersion()
    {
        return tomcatVersion;
    }

    public void setTomcatVersion(String tomcatVersion)
    {
        this.tomcatVersion = tomcatVersion;
    }

    public String getJavaVersion()
    {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion)
    {
        this.javaVersion = javaVersion;
    }

    public String getJavaVendor()
    {
        return javaVendor;
    }

    public void setJavaVendor(String javaVendor)
    {
        this.javaVendor = javaVendor;
    }

    public String getJavaHome()
    {
        return javaHome;
    }

    public void setJavaHome(String javaHome)
    {
        this.javaHome = javaHome;
    }

    public String getDatabaseType()
    {
        return databaseType;
    }

    public void setDatabaseType(String databaseType)
    {
        this.databaseType = databaseType;
    }

    public String getDatabaseDriver()
    {
        return databaseDriver;
    }

    public void setDatabaseDriver(String databaseDriver)
    {
        this.databaseDriver = databaseDriver;
    }

    public int getManagedComputerCount()
    {
        return managedComputerCount;
    }

    public void setManagedComputerCount(int managedComputerCount)
    {
        this.managedComputerCount = managedComputerCount;
    }

    public int getManagedMobileDeviceCount()
    {
        return managedMobileDeviceCount;
    }

    public void setManagedMobileDeviceCount(int managedMobileDeviceCount)
    {
        this.managedMobileDeviceCount = managedMobileDeviceCount;
    }

    public ClientSecuritySettings getClientSecuritySettings()
    {
        return clientSecuritySettings;
    }
}
