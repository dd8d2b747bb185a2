/*
 * Reconciles one iOS configuration profile's scope with the devices that currently have it
 * installed, then queues MDM install and remove commands and sends check-in pushes to the affected
 * devices. calculateAndDeploy compares the profile's target devices with its installed devices by
 * device ID. It splits them into a removal list and a deployment list, and the deployment list
 * depends on the profile's deployment method and the redeployOverExisting flag. Before anything is
 * queued, it clears the profile's queued commands and, for application access payloads, failed App
 * Store restrictions. run only delegates to calculateAndDeploy so the work can be scheduled as a
 * PriorityRunnable.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class IOSConfigurationProfileScopeCalculator extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileScopeCalculator.class);
    private IOSConfigurationProfile profile;
    /**
     * When true, devices already holding the profile get it again: under deployment method 0 every
     * target is redeployed, and under method 1 only installed devices still in scope are.
     */
    private boolean redeployOverExisting;


    public IOSConfigurationProfileScopeCalculator(IOSConfigurationProfile profile, boolean redeployOverExisting)
    {
        this.profile = profile;
        this.redeployOverExisting = redeployOverExisting;
    }

    @Override
    public void run()
    {
        calculateAndDeploy();
    }

    /**
     * A NamingException anywhere in the outer block stops the remaining steps and is only logged
     * as a warning. Exceptions while queuing are caught per command, so a failed install still
     * lets the removal step run.
     */
    public void calculateAndDeploy()
    {
        try
        {

            List<MobileDeviceShell> allDevicesThatShouldHaveProfile = profile.calculateTargetMobileDevices();
            List<MobileDeviceShell> devicesWithProfileInstalled = IOSConfigurationProfileHelper.getDevicesWithProfileInstalled(profile);

            List<MobileDeviceShell> devicesToRemoveFrom = new ArrayList<MobileDeviceShell>();
            List<MobileDeviceShell> devicesToDeployTo = new ArrayList<MobileDeviceShell>();

            // Membership is tested by device ID, so two different shell objects for the same
            // device still match.
            Set<Integer> devicesWithProfileInstalledIDs = new HashSet<Integer>();
            Set<Integer> allDevicesThatShouldHaveProfileIDs = new HashSet<Integer>();
            for (MobileDeviceShell md : allDevicesThatShouldHaveProfile)
            {
                allDevicesThatShouldHaveProfileIDs.add(md.getID());
            }

            for (MobileDeviceShell md : devicesWithProfileInstalled)
            {
                devicesWithProfileInstalledIDs.add(md.getID());

                // Example: targets {1,2} and installed {2,3}; device 3 goes to removal, and device
                // 2 is queued for deploy only when redeployOverExisting is set and the method is
                // 1.
                if (!allDevicesThatShouldHaveProfileIDs.contains(md.getID()))
                {
                    //remove this device
                    devicesToRemoveFrom.add(md);
                }
                else if (redeployOverExisting && profile.getDeploymentMethod() == 1)
                {
                    //redeploy only to devices that already have it
                    devicesToDeployTo.add(md);
                }
            }

            // With method 0 and redeploy, the deploy list becomes the target list object itself;
            // without redeploy, only targets missing from the installed IDs are added (targets
            // {1,2}, installed {2,3} gives {1}). Any method other than 0 or 1 deploys nothing.
            if (profile.getDeploymentMethod() == 0)
            {
                if (redeployOverExisting)
                {
                    //redeploy to everywhere
                    devicesToDeployTo = allDevicesThatShouldHaveProfile;
                }
                else
                {
                    //only deploy to places that lack it
                    for (MobileDeviceShell md : allDevicesThatShouldHaveProfile)
                    {
                        if (!devicesWithProfileInstalledIDs.contains(md.getID()))
                        {
                            devicesToDeployTo.add(md);
                        }
                    }
                }
            }

            // This runs before either new command is queued in this call.
            MDMHelper.clearQueueForIOSConfigurationProfile(profile.getID(), true);

            if (profile.getPayloads().payloadContains("com.apple.applicationaccess"))
            {
                MDMHelper.clearFailedAppStoreRestrictions();
            }

            if(!devicesToDeployTo.isEmpty())
            {
                // Install and remove commands carry the same profile ID and payload UUID and are
                // built only when their device list is non-empty.
                MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                deployProfile.setCommand(MDMCommand.InstallProfile);
                deployProfile.setProfileID(profile.getID());
                deployProfile.setProfileUDID(profile.getPayloadUUID());
                try
                {
                    MDMHelper.addToQueue(deployProfile, devicesToDeployTo, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToDeployTo);

                } catch (Exception e)
                {
                    jamfLog.error("Exception deploying profile: ", e);
                }
            }
            if(!devicesToRemoveFrom.isEmpty())
            {
                MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                removeProfile.setCommand(MDMCommand.RemoveProfile);
                removeProfile.setProfileID(profile.getID());
                removeProfile.setProfileUDID(profile.getPayloadUUID());

                try
                {
                    MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                    PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom);
                } catch (Exception e)
                {
                    jamfLog.error("Exception removing profile: ", e);
                }
            }

        }
        catch (NamingException ex)
        {
            jamfLog.warn("Unable to determine scope of iOS Configuration Profile: " + profile.getName(),ex);
        }
    }

}
