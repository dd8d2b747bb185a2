/*
 * Declares how Focus actions become MDM commands. Each action method returns a
 * CasperFocusCommandSet, which holds a primary command and any auxiliary commands with their
 * delays. Each follow-up method returns a single command for the step after a transition. The
 * boolean parameters pass in whether some targeted devices are already URL-locked or in eyes-up.
 */
package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

import org.joda.time.DateTime;

/**
 * Builds the MDM commands of Focus actions: app lock, URL lock, eyes-up, passcode clearing and
 * mirroring, and the follow-up commands of their transitions.
 */
public interface CasperFocusCommandFactory
{
    /**
     * Only the builders that start a lock or eyes-up take an expiration date. The removal and
     * disable builders take none, and neither do the passcode and mirroring builders.
     */
    CasperFocusCommandSet buildInstallAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp, DateTime expirationDate);

    CasperFocusCommandSet buildRemoveAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp);

    CasperFocusCommandSet buildUrlLockCommandSet(boolean someDevicesAreEyesUp, DateTime expirationDate);

    CasperFocusCommandSet buildClearPasscodeCommandSet();

    CasperFocusCommandSet buildRequestMirroringCommandSet(int appleTVID);

    CasperFocusCommandSet buildStopMirroringCommandSet();

    CasperFocusCommandSet buildEnableEyesUpCommandSet(boolean someDevicesAreUrlLocked, DateTime expirationDate, String message);

    CasperFocusCommandSet buildDisableEyesUpCommandSet(boolean someDevicesAreUrlLocked);

    /**
     * The follow-up builders return one bare command rather than a set, and they take the
     * transition and eyes-up states as plain strings.
     */
    MobileDeviceManagementCommand buildFollowUpRemoveUrlLockCommand(String transitionState, String eyesUpState);

    MobileDeviceManagementCommand buildFollowUpInstallAppLockCommand(String transitionState, String eyesUpState);

    MobileDeviceManagementCommand buildFollowUpEnableEyesUpCommand(String message, String transitionState);

    MobileDeviceManagementCommand buildFollowUpDisableEyesUpCommand(String transitionState);
}
