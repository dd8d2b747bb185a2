/*
 * Provides the iOS-device helper singleton and static routines that reconcile one device's
 * profiles, apps and books with their scope. Each routine reads every item and tests its scope
 * against a DeployableTarget built from the device and its user. It then queues or deletes MDM
 * commands for that single device. The profile and book routines send a check-in push only when at
 * least one command was actually queued. A scope error on one item is logged and skipped, so the
 * remaining items are still processed.
 */
package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.FilteredMobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Helper for iOS devices (iPhone, iPad, iPod). Its queries pick the devices whose model identifier names neither an Apple TV nor an Android device.
 */
public class MobileIOSDeviceHelper extends FilteredMobileDeviceHelper<MobileIOSDevice>
{
    /**
     * SQL fragment handed to the filtered base helper. IFNULL makes a device with no model
     * identifier compare as an empty string, so it passes both NOT LIKE tests and counts as iOS.
     * Without IFNULL, the NULL comparison would drop the device from the results.
     */
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%AppleTV%' AND IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%Android%'";

    private static final Logger jamfLog = Logger.getLogger(MobileIOSDeviceHelper.class);
    /**
     * Created eagerly so the static block below can register it in the CRUDHelper cache as soon as
     * the class loads.
     */
    private static final MobileIOSDeviceHelper instance = new MobileIOSDeviceHelper();

    static
    {
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public MobileIOSDeviceHelper()
    {
        super(new MobileIOSDevice(), FILTER);
    }

    public static MobileIOSDeviceHelper getInstance()
    {
        return instance;
    }

    @Override
    public MobileIOSDevice createNewObject()
    {
        return new MobileIOSDevice();
    }

    /**
     * Typed entry point for iOS devices; the work is done in recalculateProfilesFor, which accepts
     * any MobileDevice.
     */
    public static void recalculateConfigurationProfiles(MobileIOSDevice device)
    {
        recalculateProfilesFor(device);
    }

    /**
     * Brings the device's configuration profiles in line with their scope: a profile in scope that
     * is installed automatically and neither installed nor queued is queued for installation, and
     * an installed profile out of scope is queued for removal. The device is then asked to check in.
     */
    public static void recalculateProfilesFor(MobileDevice device)
    {
        // A one-element list because the queue and push calls take lists. The same list is reused
        // for every command and for the final push.
        List<MobileDeviceShell> devices = Collections.<MobileDeviceShell>singletonList(device);
        boolean queued = false;
        for (IOSConfigurationProfile profile : IOSConfigurationProfileHelper.getProfiles(true, false))
        {
            boolean inScope;
            try
            {
                inScope = profile.isInScope(targetOf(device));
            }
            catch (NamingException e)
            {
                jamfLog.warn("Unable to determine scope of iOS Configuration Profile: " + profile.getName(), e);
                // A profile whose scope cannot be worked out is left untouched: nothing is queued
                // or removed for it.
                continue;
            }
            boolean installed = IOSConfigurationProfileHelper.deviceHasConfigProfileInstalled(device, profile);
            // Example: a profile that is in scope, not installed, has deployment method 0 and has
            // no non-error pending install gets an InstallProfile command. The same profile with
            // any other deployment method gets nothing here.
            if (inScope && !installed && profile.getDeploymentMethod() == 0 && !MDMHelper.isCommandPendingNotError(MDMCommand.InstallProfile, profile.getID(), device))
            {
                // A non-empty result from addToQueue means something was queued; the |= keeps the
                // flag set once any profile queues.
                queued |= !MDMHelper.addToQueue(profileCommand(MDMCommand.InstallProfile, profile), devices, 0).isEmpty();
            }
            else if (!inScope && (installed || MDMHelper.isCommandPendingNotError(MDMCommand.InstallProfile, profile.getID(), device)))
            {
                // Deletes this profile's unacknowledged install commands for the device, so a
                // pending install no longer waits for a device now out of scope. Acknowledged rows
                // are kept.
                DataSource.runQuery("DELETE FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=? AND apns_result_status<>?", jamfLog,
                        device.getID(), MDMCommand.InstallProfile.getCommandName(), profile.getID(), "Acknowledged");
                // Only a profile the device reports as installed needs a RemoveProfile command.
                // One that was merely pending is handled by the delete above.
                if (installed)
                {
                    queued |= !MDMHelper.addToQueue(profileCommand(MDMCommand.RemoveProfile, profile), devices, 0).isEmpty();
                }
            }
        }
        // At most one check-in push per run, and none when nothing was queued.
        if (queued)
        {
            PushNotificationUtility.sendCheckInNotifications(devices);
        }
    }

    private static DeployableTarget targetOf(MobileDevice device)
    {
        // Scope is tested against both the device and the device's assigned user.
        return new DeployableTarget().setMobileDevice(device).setUser(device.getUser());
    }

    private static MobileDeviceManagementCommand profileCommand(MDMCommand command, IOSConfigurationProfile profile)
    {
        // Commands are built for the iPhone MDM type. The profile ID and payload UUID tie the
        // command to the profile.
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        mdmc.setCommand(command);
        mdmc.setProfileID(profile.getID());
        mdmc.setProfileUDID(profile.getPayloadUUID());
        return mdmc;
    }

    /** Drops the device's queued installations of apps that are no longer in its scope. */
    public static void recalculateManagedApplications(MobileIOSDevice device)
    {
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceApps();
        // Scope is looked up for the whole list at once, before the per-app checks below.
        DeployableObject.lookupScope(apps);
        for (MobileDeviceApp app : apps)
        {
            try
            {
                // Only removes pending installs of apps out of scope. Apps in scope are not queued
                // here, and no push is sent.
                if (!app.isInScope(targetOf(device)))
                {
                    MDMHelper.deleteMobileDeviceAppInstallCommand(device.getID(), app.getID());
                }
            }
            catch (NamingException e)
            {
                jamfLog.warn("Unable to determine scope of app: " + app.getName(), e);
            }
        }
    }

    /**
     * Queues the installation of the books in the device's scope that are installed
     * automatically, unless one is queued already.
     */
    public static void recalculateManagedEBooks(MobileIOSDevice device)
    {
        List<EBook> books = EBookHelper.getEBooks();
        DeployableObject.lookupScope(books);
        List<MobileDeviceShell> devices = Collections.<MobileDeviceShell>singletonList(device);
        List<MobileDeviceShell> toPush = new ArrayList<MobileDeviceShell>();
        for (EBook book : books)
        {
            try
            {
                // Only books marked to install automatically and in scope for this device or its
                // user are queued.
                if (book.isInstalledAutomatically() && book.isInScope(targetOf(device)))
                {
                    MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                    mdmc.setCommand(MDMCommand.InstallMedia);
                    mdmc.setProfileID(book.getID());
                    // The device is added to toPush at most once, however many books were queued,
                    // so it receives a single push.
                    if (!MDMHelper.addToQueue(mdmc, devices, 0).isEmpty() && toPush.isEmpty())
                    {
                        toPush.add(device);
                    }
                }
            }
            catch (NamingException e)
            {
                jamfLog.warn("Unable to determine scope of book: " + book.getName(), e);
            }
        }
        if (!toPush.isEmpty())
        {
            PushNotificationUtility.sendCheckInNotifications(toPush);
        }
    }
}
