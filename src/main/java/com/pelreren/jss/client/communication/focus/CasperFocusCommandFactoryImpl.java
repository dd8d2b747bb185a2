/*
 * Builds the MDM command sets for the focus features: app lock, URL lock, eyes-up, passcode
 * clearing and screen mirroring. Each set builder returns a CasperFocusCommandSet whose primary
 * command runs with no delay. Builders that take an expiration date may also add an auxiliary
 * app-lock removal, delayed by the seconds left until that date. Commands carry transition and
 * eyes-up state attributes from the focus enums. The follow-up builders return bare commands
 * tagged with the state strings they are given. A single shared instance is handed out by
 * getInstance.
 */
package com.pelreren.jss.client.communication.focus;

import com.pelreren.jss.client.communication.legacy.focus.CasperFocusEyesUpState;
import com.pelreren.jss.client.communication.legacy.focus.CasperFocusTransitionStates;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class CasperFocusCommandFactoryImpl implements CasperFocusCommandFactory {

    /**
     * Delay, in seconds, given to every primary command wrapper.
     */
    private static final int NO_DELAY = 0;

    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private static CasperFocusCommandFactory instance = new CasperFocusCommandFactoryImpl();
    public static CasperFocusCommandFactory getInstance() {
        return instance;
    }

    private CasperFocusCommandFactoryImpl() {}

    @Override
    public CasperFocusCommandSet buildInstallAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp, DateTime expirationDate) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(-3);
        if (someDevicesAreUrlLocked) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }
        if (someDevicesAreEyesUp) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }
        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        addRemovalIfNecessary(commandSet, expirationDate, false, false);

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildRemoveAppLockCommandSet(boolean someDevicesAreUrlLocked, boolean someDevicesAreEyesUp) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(-3);
        if (someDevicesAreUrlLocked) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }
        if (someDevicesAreEyesUp) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildUrlLockCommandSet(boolean someDevicesAreEyesUp, DateTime expirationDate) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileUDID("com.pelreren.urllock");
        mdmc.setProfileID(-4);
        mdmc.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.InstallAppLock.toString());
        if (someDevicesAreEyesUp) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
        }
        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));
        addRemovalIfNecessary(commandSet, expirationDate, true, false);

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildClearPasscodeCommandSet() {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.ClearPasscode);
        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildRequestMirroringCommandSet(int appleTVID) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RequestMirroring);
        mdmc.setProfileID(appleTVID);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildStopMirroringCommandSet() {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.StopMirroring);

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildEnableEyesUpCommandSet(boolean someDevicesAreUrlLocked, DateTime expirationDate, String message) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileID(-3);
        mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.EnablingEyesUp.toString());
        mdmc.getCommandAttributes().setCasperFocusEyesUpMessage(message);

        if (someDevicesAreUrlLocked) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        commandSet.setPrimaryCommand(new MobileDeviceManagementCommandDelayWrapper(mdmc, NO_DELAY));

        addRemovalIfNecessary(commandSet, expirationDate, false, true);

        return commandSet;
    }

    @Override
    public CasperFocusCommandSet buildDisableEyesUpCommandSet(boolean someDevicesAreUrlLocked) {
        CasperFocusCommandSet commandSet = new CasperFocusCommandSet();

        MobileDeviceManagementCommandDelayWrapper removeAppLock = buildRemoveEyesUpAppLockCommand(NO_DELAY);
        if (someDevicesAreUrlLocked) {
            removeAppLock.getCommand().getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
        }

        commandSet.setPrimaryCommand(removeAppLock);

        return commandSet;
    }


    /**
     * Does nothing when expirationDate is null. Otherwise it adds one delayed app lock removal,
     * and the two flags choose its RemoveUrlLock and DisablingEyesUp tags.
     */
    private void addRemovalIfNecessary(CasperFocusCommandSet commandSet, DateTime expirationDate, boolean removeUrlLock, boolean removeEyesUp) {
        if (expirationDate != null) {
            // The long is narrowed to int, so an expiry 90 seconds away gives the removal a delay
            // of 90. A date already past gives a negative delay.
            int durationUntilRemoval = (int)secondsUntilDate(expirationDate);

            // actual remove app lock command with profile id
            MobileDeviceManagementCommand removeAppLockCommand = new MobileDeviceManagementCommand();
            removeAppLockCommand.setCommand(MDMCommand.RemoveProfile);
            removeAppLockCommand.setProfileUDID("com.pelreren.applock");
            removeAppLockCommand.setProfileID(-3);
            if (removeUrlLock) {
                removeAppLockCommand.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.RemoveUrlLock.toString());
            }
            if (removeEyesUp) {
                removeAppLockCommand.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());
            }
            commandSet.getAuxCommands().add(new MobileDeviceManagementCommandDelayWrapper(removeAppLockCommand, durationUntilRemoval));
        }
    }

    /**
     * Integer division truncates toward zero, so 2,500 ms remaining gives 2 and 1,500 ms in the
     * past gives -1.
     */
    private long secondsUntilDate(DateTime date) {
        // to find seconds until, compare to the timestamp of right now using the same time zone
        // as the one in the passed in dateTime
        DateTime now = new DateTime(date.getZone());

        return (date.getMillis() - now.getMillis())/1000;
    }

    @Override
    public MobileDeviceManagementCommand buildFollowUpRemoveUrlLockCommand(String transitionState, String eyesUpState) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.urllock");
        mdmc.setProfileID(-4);
        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }
        if (StringUtils.isNotBlank(eyesUpState)) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(eyesUpState);
        }

        return mdmc;
    }


    @Override
    public MobileDeviceManagementCommand buildFollowUpInstallAppLockCommand(String transitionState, String eyesUpState) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.InstallProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(-3);
        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }
        if (StringUtils.isNotBlank(eyesUpState)) {
            mdmc.getCommandAttributes().setCasperFocusEyesUpState(eyesUpState);
        }

        return mdmc;
    }

    @Override
    public MobileDeviceManagementCommand buildFollowUpEnableEyesUpCommand(String message, String transitionState) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
        mdmc.setProfileUDID("com.pelreren.eyesup");
        mdmc.setProfileID(-5);

        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }

        mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.EnablingEyesUp.toString());
        mdmc.getCommandAttributes().setCasperFocusEyesUpMessage(message);

        return mdmc;
    }

    @Override
    public MobileDeviceManagementCommand buildFollowUpDisableEyesUpCommand(String transitionState) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
        mdmc.setProfileUDID("com.pelreren.eyesup");
        mdmc.setProfileID(-5);

        if (StringUtils.isNotBlank(transitionState)) {
            mdmc.getCommandAttributes().setCasperFocusTransitionState(transitionState);
        }

        mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());

        return mdmc;
    }

    /**
     * Builds an app lock profile removal tagged SkipClearingQueue, wrapped with the caller's
     * delay.
     */
    private MobileDeviceManagementCommandDelayWrapper buildRemoveUrlLockCommand(int delay) {
        // build a removal of the app lock that skips clearing the queue
        MobileDeviceManagementCommand removeAppCommand = new MobileDeviceManagementCommand();
        removeAppCommand.setCommand(MDMCommand.RemoveProfile);
        removeAppCommand.setProfileUDID("com.pelreren.applock");
        removeAppCommand.setProfileID(-3);
        removeAppCommand.getCommandAttributes().setCasperFocusTransitionState(CasperFocusTransitionStates.SkipClearingQueue.toString());
        return new MobileDeviceManagementCommandDelayWrapper(removeAppCommand, delay);
    }

    /**
     * Builds an app lock profile removal tagged DisablingEyesUp, wrapped with the given delay.
     * buildDisableEyesUpCommandSet calls it with NO_DELAY.
     */
    private MobileDeviceManagementCommandDelayWrapper buildRemoveEyesUpAppLockCommand(int delay) {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.RemoveProfile);
        mdmc.setProfileUDID("com.pelreren.applock");
        mdmc.setProfileID(-3);
        mdmc.getCommandAttributes().setCasperFocusEyesUpState(CasperFocusEyesUpState.DisablingEyesUp.toString());

        return new MobileDeviceManagementCommandDelayWrapper(mdmc, delay);
    }

}
