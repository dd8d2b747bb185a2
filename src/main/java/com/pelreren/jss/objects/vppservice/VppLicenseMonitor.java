/*
 * Keeps stored VPP data in step with the VPP service and logs what changes. One shared instance
 * schedules a repeating pass over every account. Each account is synced by its own
 * VppServiceHelper, users first and licences second, and that helper is shut down however the sync
 * ends. The notify methods take the previous and new state of a user or licence and write an info
 * line only when something visible changed.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Is told of each VPP user and licence that a sync creates or changes, and logs the change; it
 * also runs the sync of a whole account, and of every account each VPP_Monitor_Frequency seconds.
 */
public class VppLicenseMonitor
{
    private static final Logger jamfLog = Logger.getLogger(VppLicenseMonitor.class);
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static final VppLicenseMonitor INSTANCE = new VppLicenseMonitor();

    private VppLicenseMonitor()
    {
    }

    public static VppLicenseMonitor getInstance()
    {
        return INSTANCE;
    }

    /** Syncs every account one period after start, then one period after each pass ends (an hour by default). */
    public void start()
    {
        // The knob is read once, so changing it later does not alter a running schedule; default
        // 3600 seconds. Each call to start schedules another repeating task.
        int period = Knobs.getIntegerValue(SettingsKeys.VPP_Monitor_Frequency, 3600);
        // Fixed delay: the next pass starts one period after the previous one finishes, so passes
        // of this task do not overlap however long a sync takes.
        ThreadPool.submitScheduleWithFixedDelay(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                updateAllAdminAccounts();
            }
        }, period, period, TimeUnit.SECONDS);
    }

    public void updateAllAdminAccounts()
    {
        // Accounts are synced one after another on the calling thread.
        for (VPPAdminAccount account : VPPAdminAccountHelper.getVPPAccounts())
        {
            updateInfoForAdminAccount(account);
        }
    }

    /** Syncs the account's users and then its licences from the VPP service. */
    public static void updateInfoForAdminAccount(VPPAdminAccount account)
    {
        VppServiceHelper helper = new VppServiceHelper(account);
        try
        {
            helper.updateUsers();
            helper.updateLicenses();
        }
        finally
        {
            helper.shutdown();
        }
    }

    public void notifyNewUser(VPPAdminAccount account, VPPUserAccount user)
    {
        jamfLog.info("VPP account " + account.getID() + ": new user " + user);
    }

    public void notifyUserStateChanged(VPPAdminAccount account, VPPUserAccount oldUser, VPPUserAccount newUser)
    {
        // Logs when there is no previous user (first seen) or its status differs; newUser must not
        // be null.
        if (oldUser == null || oldUser.getStatus() != newUser.getStatus())
        {
            jamfLog.info("VPP account " + account.getID() + ": user " + newUser.getAccountGuid() + " is now " + newUser.getStatus());
        }
    }

    public void notifyNewLicense(VPPAdminAccount account, VPPAssociatedLicense license)
    {
        jamfLog.info("VPP account " + account.getID() + ": new licence " + license.getAppleLicenseID() + " for " + license.getAdamID() + " (" + license.getStatus() + ")");
    }

    public void notifyLicenseStateChanged(VPPAdminAccount account, VPPAssociatedLicense oldLicense, VPPAssociatedLicense newLicense)
    {
        // Logs when the status, the owning VPP user id or the serial number changed; both licences
        // must not be null.
        if (oldLicense.getStatus() != newLicense.getStatus() || oldLicense.getVppUserAccountID() != newLicense.getVppUserAccountID()
            || !String.valueOf(oldLicense.getSerialNumber()).equals(newLicense.getSerialNumber()))
        {
            jamfLog.info("VPP account " + account.getID() + ": licence " + newLicense.getAppleLicenseID() + " is now " + newLicense.getStatus());
        }
    }
}
