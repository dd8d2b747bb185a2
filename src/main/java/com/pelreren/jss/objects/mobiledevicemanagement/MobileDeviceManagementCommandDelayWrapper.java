package com.pelreren.jss.objects.mobiledevicemanagement;

/**
 * A command with the delay, in seconds, after which it becomes valid once queued.
 */
public class MobileDeviceManagementCommandDelayWrapper
{
    private final MobileDeviceManagementCommand command;
    private final int delay;

    public MobileDeviceManagementCommandDelayWrapper(MobileDeviceManagementCommand command, int delay)
    {
        this.command = command;
        // The delay is kept as given, in seconds; neither value is checked here.
        this.delay = delay;
    }

    public MobileDeviceManagementCommand getCommand()
    {
        return command;
    }

    public int getDelay()
    {
        return delay;
    }
}
