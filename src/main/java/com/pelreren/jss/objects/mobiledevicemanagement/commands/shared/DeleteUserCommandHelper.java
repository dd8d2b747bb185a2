package com.pelreren.jss.objects.mobiledevicemanagement.commands.shared;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandHelper;

/**
 * Stores Delete User commands like any other MDM command row; the user name and force flag are in
 * the command attributes.
 */
public class DeleteUserCommandHelper extends MDMCommandHelper
{
    /**
     * Passes a blank DeleteUserCommand to the shared MDM command helper, which does the storage.
     */
    public DeleteUserCommandHelper()
    {
        super(new DeleteUserCommand());
    }
}
