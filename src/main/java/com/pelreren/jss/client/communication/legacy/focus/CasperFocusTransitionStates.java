package com.pelreren.jss.client.communication.legacy.focus;

/**
 * What must follow a Focus command, stored by name in its command attributes: remove the URL
 * lock, install the app lock, or leave the device's queue uncleared.
 */
public enum CasperFocusTransitionStates
{
    /**
     * Constants are stored by name, so renaming one stops stored attributes from matching it.
     */
    RemoveUrlLock, InstallAppLock, SkipClearingQueue
}
