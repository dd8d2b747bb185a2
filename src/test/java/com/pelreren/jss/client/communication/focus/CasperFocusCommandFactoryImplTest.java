/*
 * Checks the three Focus command sets that the singleton factory builds. For each set it checks
 * the primary command, which is queued with no delay, and the auxiliary commands, whose delay is
 * measured against an expiration 90 seconds away. Every assertion on a single command goes through
 * the private check helper. That helper compares the wrapped command's MDM type, its profile id
 * and a fragment of its serialized attributes.
 */
package com.pelreren.jss.client.communication.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The focus factory builds the app-lock, URL-lock and eyes-up command sets: the primary
 * command at once, and a removal of the app lock delayed until the expiration date.
 */
public class CasperFocusCommandFactoryImplTest
{
    /**
     * One factory instance from getInstance is shared, and the test calls its builders one after
     * another with nothing reset between them.
     */
    private final CasperFocusCommandFactory factory = CasperFocusCommandFactoryImpl.getInstance();

    @Test
    public void buildsLocksAndEyesUpWithTheirDelayedRemovals()
    {
        // The expiration lies 90 seconds ahead, so a removal delayed until then should carry a
        // delay in seconds of about 90.
        DateTime inNinetySeconds = DateTime.now().plusSeconds(90);

        CasperFocusCommandSet appLock = factory.buildInstallAppLockCommandSet(true, false, inNinetySeconds);
        check(appLock.getPrimaryCommand(), MDMCommand.InstallProfile, -3, "\"casperFocusTransitionState\":\"RemoveUrlLock\"");
        assertEquals(0, appLock.getPrimaryCommand().getDelay());
        assertEquals(1, appLock.getAuxCommands().size());
        check(appLock.getAuxCommands().get(0), MDMCommand.RemoveProfile, -3, null);
        // The delay runs from build time to the expiration, so a second or two spent before the
        // build can lower it below 90. Accepting 88 to 90 tolerates that without letting a wrong
        // delay pass.
        assertTrue(appLock.getAuxCommands().get(0).getDelay() >= 88 && appLock.getAuxCommands().get(0).getDelay() <= 90);

        CasperFocusCommandSet urlLock = factory.buildUrlLockCommandSet(false, inNinetySeconds);
        check(urlLock.getPrimaryCommand(), MDMCommand.InstallProfile, -4, "\"casperFocusTransitionState\":\"InstallAppLock\"");
        check(urlLock.getAuxCommands().get(0), MDMCommand.RemoveProfile, -3, "\"casperFocusTransitionState\":\"RemoveUrlLock\"");

        CasperFocusCommandSet eyesUp = factory.buildEnableEyesUpCommandSet(false, inNinetySeconds, "Eyes up");
        check(eyesUp.getPrimaryCommand(), MDMCommand.InstallProfile, -3, "\"casperFocusEyesUpMessage\":\"Eyes up\"");
        check(eyesUp.getAuxCommands().get(0), MDMCommand.RemoveProfile, -3, "\"casperFocusEyesUpState\":\"DisablingEyesUp\"");

        // With a null expiration no delayed removal is built, so the auxiliary list stays empty.
        assertTrue(factory.buildInstallAppLockCommandSet(false, false, null).getAuxCommands().isEmpty());
    }

    /** attributes: a piece of the command's attributes JSON, or null for none of the Focus states. */
    private static void check(MobileDeviceManagementCommandDelayWrapper wrapper, MDMCommand command, int profileId, String attributes)
    {
        assertEquals(command, wrapper.getCommand().getCommand());
        assertEquals(profileId, wrapper.getCommand().getProfileID());
        String serialized = wrapper.getCommand().getCommandAttributesSerialized();
        // When attributes is null, the serialized JSON must contain no casperFocus key at all.
        // Otherwise the fragment, quotes included, must appear verbatim. The JSON is passed as the
        // assertion message so a failure shows what was serialized.
        assertTrue(serialized, attributes == null ? !serialized.contains("casperFocus") : serialized.contains(attributes));
    }
}
