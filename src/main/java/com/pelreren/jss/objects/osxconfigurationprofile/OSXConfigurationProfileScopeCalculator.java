/*
 * Recomputes which computers should carry a macOS configuration profile and queues MDM remove and
 * install commands to match, running as a prioritized task. The constructor stores the profile,
 * and run hands off to calculateAndDeploy. That method first clears the profile's queued commands
 * and then branches on the profile's level. At computer level it compares the computers in scope
 * with those that have the profile installed. It then removes the profile from leftover computers
 * and from any users, and queues installs according to the deployment method and the redeploy
 * flag. Every non-empty batch of commands is followed by check-in notifications to the affected
 * targets.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

public class OSXConfigurationProfileScopeCalculator extends PriorityRunnable
{

	private static final Logger jamfLog = Logger.getLogger(OSXConfigurationProfileScopeCalculator.class);

	private OSXConfigurationProfile configurationProfile;

	public OSXConfigurationProfileScopeCalculator(OSXConfigurationProfile configurationProfile)
	{
		this.configurationProfile = configurationProfile;
	}

	@Override
	public void run()
	{
		calculateAndDeploy();

	}

	public void calculateAndDeploy()
	{
		// This runs before either branch, so the clearing finishes before any new remove or
		// install commands are queued below.
		MDMHelper.clearQueueForOSXConfigurationProfile(configurationProfile.getID(), true);

		// Any level other than exactly "computer", including null, takes the user branch; putting
		// the literal first keeps a null level from throwing.
		if ("computer".equals(configurationProfile.getLevel()))
		{
			calculateAndDeployComputer(configurationProfile);
		}
		else
		{
			calculateAndDeployUser(configurationProfile);
		}
	}

	private void calculateAndDeployComputer(OSXConfigurationProfile profile)
	{
		List<ComputerShell> allComputersThatShouldHaveProfile;
		try
		{
			allComputersThatShouldHaveProfile = profile.calculateTargetComputers();
		}
		catch (NamingException e)
		{
			jamfLog.warn("Unable to determine scope of macOS configuration profile: " + profile.getName(), e);
			// If the scope cannot be computed, the method returns before any remove or install, so
			// nothing changes for this profile.
			return;
		}

		List<ComputerShell> computersThatHaveProfile = OSXConfigurationProfileHelper.getComputersWithProfileInstalled(profile, true);

		List<ComputerShell> computersThatNeedProfileRemoved = new ArrayList<ComputerShell>(computersThatHaveProfile);
		// This leaves the computers that have the profile but are no longer in scope, matched by
		// ComputerShell equality.
		computersThatNeedProfileRemoved.removeAll(allComputersThatShouldHaveProfile);

		List<UserPushToken> users = OSXConfigurationProfileHelper.getUsersWithProfileInstalled(profile);
		// At computer level, the profile is removed from every user that holds it.
		if (!users.isEmpty())
		{
			MDMHelper.removeProfile(profile, users);
			PushNotificationUtility.sendCheckInNotifications(users);
		}

		List<ComputerShell> computersThatNeedProfile = new ArrayList<ComputerShell>();
		boolean redeploy = profile.isRedployOnUpdate();
		// Example with scope {A,B,C} and installed {B,D}, so removals are {D}. Method 0 with
		// redeploy installs on A, B and C. Method 0 without redeploy installs only on A and C. Any
		// other method without redeploy reinstalls on B, and with redeploy it installs nothing.
		if (0 == profile.getDeploymentMethod())
		{
			if (redeploy)
			{
				computersThatNeedProfile.addAll(allComputersThatShouldHaveProfile);
			}
			else
			{
				computersThatNeedProfile.addAll(ListUtils.subtract(allComputersThatShouldHaveProfile, computersThatHaveProfile));
			}
		}
		else
		{
			if (!redeploy)
			{
				computersThatNeedProfile.addAll(ListUtils.subtract(computersThatHaveProfile, computersThatNeedProfileRemoved));
			}
		}

		// Removal commands are queued before install commands.
		if (!computersThatNeedProfileRemoved.isEmpty())
		{
			MDMHelper.removeProfile(profile, computersThatNeedProfileRemoved);
			PushNotificationUtility.sendCheckInNotifications(computersThatNeedProfileRemoved);
		}

		if (!computersThatNeedProfile.isEmpty())
		{
			MDMHelper.installProfile(profile, computersThatNeedProfile);
			PushNotificationUtility.sendCheckInNotifications(computersThatNeedProfile);
		}
	}

	/**
	 * At any non-computer level, the profile is taken off every computer that has it installed,
	 * and no install is queued.
	 */
	private void calculateAndDeployUser(OSXConfigurationProfile profile)
	{
		List<ComputerShell> computers = OSXConfigurationProfileHelper.getComputersWithProfileInstalled(profile, true);

		if (!computers.isEmpty())
		{
			MDMHelper.removeProfile(profile, computers);
			PushNotificationUtility.sendCheckInNotifications(computers);
		}
	}
}
