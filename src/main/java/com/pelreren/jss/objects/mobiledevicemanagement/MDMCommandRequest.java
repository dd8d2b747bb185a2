package com.pelreren.jss.objects.mobiledevicemanagement;

/**
 * A command to be queued for a device, named before the command object for the device exists.
 */
public class MDMCommandRequest
{
    private final MDMCommand command;

    public MDMCommandRequest(MDMCommand command)
    {
        // Holds only the command; the device and type are chosen when it is queued.
        this.command = command;
    }

    public MDMCommand getCommand()
    {
        return command;
    }
}
