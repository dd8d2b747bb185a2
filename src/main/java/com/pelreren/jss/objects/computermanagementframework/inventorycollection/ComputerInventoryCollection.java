/*
 * Holds the stored inventory collection flags for computers, one boolean per column of a settings
 * row, exposed through getters only. The no-argument constructor leaves every flag false. The
 * ResultSet constructor reads the current row, which the caller must already have moved to.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What computers report in their inventory.
 */
public class ComputerInventoryCollection
{
    /**
     * No setters exist, so the flags are fixed once the object is built.
     */
    private boolean monitorApplicationUsage;
    private boolean includeSWID;
    private boolean includeFonts;
    private boolean includePlugins;
    private boolean includePackages;
    private boolean includeSWU;
    private boolean includeAccounts;
    private boolean calculateSizes;
    private boolean includeHiddenAccounts;
    private boolean includePrinters;
    private boolean includeServices;
    private boolean collectSycnedMobileDeviceInfo;
    private boolean updateLDAPInfoOnComputerInventorySubmissions;

    /** The defaults, used when no settings are stored. */
    ComputerInventoryCollection()
    {
    }

    /**
     * Package-private, so the row is supplied from within this package; a column missing from the
     * row makes getInt throw SQLException.
     */
    ComputerInventoryCollection(ResultSet rs) throws SQLException
    {
        // Each flag is true only when its column is exactly 1, so 2 or -1 read as false, and a SQL
        // NULL, which getInt returns as 0, reads as false too.
        monitorApplicationUsage = rs.getInt("monitor_application_usage") == 1;
        includeSWID = rs.getInt("include_swid") == 1;
        includeFonts = rs.getInt("include_fonts") == 1;
        includePlugins = rs.getInt("include_plugins") == 1;
        includePackages = rs.getInt("include_packages") == 1;
        includeSWU = rs.getInt("include_swu") == 1;
        includeAccounts = rs.getInt("include_accounts") == 1;
        calculateSizes = rs.getInt("calculate_sizes") == 1;
        includeHiddenAccounts = rs.getInt("include_hidden_accounts") == 1;
        includePrinters = rs.getInt("include_printers") == 1;
        includeServices = rs.getInt("include_services") == 1;
        // The getter keeps the field's spelling, so callers must use
        // isCollectSycnedMobileDeviceInfo.
        collectSycnedMobileDeviceInfo = rs.getInt("collect_synced_mobile_devices") == 1;
        updateLDAPInfoOnComputerInventorySubmissions = rs.getInt("update_ldap_info_on_inventory_submissions") == 1;
    }

    /**
     * Whether application usage is monitored, read from monitor_application_usage.
     */
    public boolean isMonitorApplicationUsage()
    {
        return monitorApplicationUsage;
    }

    /** Whether software identification tags are collected. */
    public boolean isIncludeSWID()
    {
        return includeSWID;
    }

    public boolean isIncludeFonts()
    {
        return includeFonts;
    }

    public boolean isIncludePlugins()
    {
        return includePlugins;
    }

    /** Whether package receipts are collected. */
    public boolean isIncludePackages()
    {
        return includePackages;
    }

    /** Whether available software updates are collected. */
    public boolean isIncludeSWU()
    {
        return includeSWU;
    }

    public boolean isIncludeAccounts()
    {
        return includeAccounts;
    }

    /** Whether home directory sizes are worked out. */
    public boolean isCalculateSizes()
    {
        return calculateSizes;
    }

    /**
     * Read from include_hidden_accounts; false under the defaults.
     */
    public boolean isIncludeHiddenAccounts()
    {
        return includeHiddenAccounts;
    }

    public boolean isIncludePrinters()
    {
        return includePrinters;
    }

    public boolean isIncludeServices()
    {
        return includeServices;
    }

    /** Whether mobile devices synced with the computer are collected. */
    public boolean isCollectSycnedMobileDeviceInfo()
    {
        return collectSycnedMobileDeviceInfo;
    }

    public boolean isUpdateLDAPInfoOnComputerInventorySubmissions()
    {
        // Read from update_ldap_info_on_inventory_submissions; false under the defaults, like
        // every other flag.
        return updateLDAPInfoOnComputerInventorySubmissions;
    }
}
