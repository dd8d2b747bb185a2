package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * How managed computers check in: how often, and what their login, logout and startup
 * scripts do.
 */
public class ClientCheckIn
{
    /**
     * With the defaults constructor, every field stays 0 or false.
     */
    private int checkInFrequency;
    private boolean createHooks;
    private boolean hookLog;
    private boolean hookPolicies;
    private boolean hookHideRestore;
    private boolean hookMCX;
    private boolean backgroundHooks;
    private boolean hookDisplayStatus;
    private boolean createStartupScript;
    private boolean startupLog;
    private boolean startupPolicies;
    private boolean startupSSH;
    private boolean startupMCX;
    private boolean flushManagementHistoryOnRemanage;
    private boolean flushLocationInformationOnRemanage;

    /** The defaults, used when no settings are stored. */
    ClientCheckIn()
    {
    }

    /**
     * Reads the row the cursor is on, so the caller has already called next(). Each flag is true
     * only for the stored value 1. Any other value, including 0 and NULL (which getInt reads as
     * 0), gives false.
     */
    ClientCheckIn(ResultSet rs) throws SQLException
    {
        // A NULL frequency reads as 0.
        checkInFrequency = rs.getInt("check_in_frequency");
        createHooks = rs.getInt("create_hooks") == 1;
        hookLog = rs.getInt("hook_log") == 1;
        hookPolicies = rs.getInt("hook_policies") == 1;
        hookHideRestore = rs.getInt("hook_hide_restore") == 1;
        hookMCX = rs.getInt("hook_mcx") == 1;
        backgroundHooks = rs.getInt("background_hooks") == 1;
        hookDisplayStatus = rs.getInt("hook_display_status") == 1;
        createStartupScript = rs.getInt("create_startup_script") == 1;
        startupLog = rs.getInt("startup_log") == 1;
        startupPolicies = rs.getInt("startup_policies") == 1;
        startupSSH = rs.getInt("startup_ssh") == 1;
        startupMCX = rs.getInt("startup_mcx") == 1;
        // The two remanage flags come from the reenroll columns.
        flushManagementHistoryOnRemanage = rs.getInt("flush_history_on_reenroll") == 1;
        flushLocationInformationOnRemanage = rs.getInt("flush_location_on_reenroll") == 1;
    }

    /** Minutes between two check-ins. */
    public int getCheckInFrequency()
    {
        return checkInFrequency;
    }

    /** Whether login and logout hooks are installed. */
    public boolean isCreateHooks()
    {
        return createHooks;
    }

    public boolean isHookLog()
    {
        return hookLog;
    }

    /** Whether the hooks check for policies. */
    public boolean isHookPolicies()
    {
        return hookPolicies;
    }

    public boolean isHookHideRestore()
    {
        return hookHideRestore;
    }

    /** Whether the hooks enforce managed preferences. */
    public boolean isHookMCX()
    {
        return hookMCX;
    }

    /** Whether the hooks run in the background. */
    public boolean isBackgroundHooks()
    {
        return backgroundHooks;
    }

    public boolean isHookDisplayStatus()
    {
        return hookDisplayStatus;
    }

    public boolean isCreateStartupScript()
    {
        return createStartupScript;
    }

    public boolean isStartupLog()
    {
        return startupLog;
    }

    /** Whether the startup script checks for policies. */
    public boolean isStartupPolicies()
    {
        return startupPolicies;
    }

    /** Whether the startup script enables SSH. */
    public boolean isStartupSSH()
    {
        return startupSSH;
    }

    /** Whether the startup script enforces managed preferences. */
    public boolean isStartupMCX()
    {
        return startupMCX;
    }

    /** Whether a re-enrolled computer loses its management history. */
    public boolean isFlushManagementHistoryOnRemanage()
    {
        return flushManagementHistoryOnRemanage;
    }

    /** Whether a re-enrolled computer loses its location information. */
    public boolean isFlushLocationInformationOnRemanage()
    {
        return flushLocationInformationOnRemanage;
    }
}
