/*
 * Registers a user with the VPP service for an invitation and records the outcome. registerUser
 * chooses between managed-user and new-user registration based on the invitation method and the
 * user's roster user. It stores the resulting account, whether a managed user was invited and any
 * failure last action, which callers read back through the getters afterwards. These fields are
 * only ever set, never reset, so a second call keeps earlier values unless it overwrites them.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.vppservice.RegisterUserException;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;

import org.apache.log4j.Logger;

public class VppAccountCreator
{
    private Logger jamfLog = Logger.getLogger(VppAccountCreator.class);

    private VppServiceHelper helper;
    private VPPUserAccount vppUserAccount;

    public VppAccountCreator(VppServiceHelper helper)
    {
        this.helper = helper;
    }

    /**
     * Stays None on success. It becomes MissingManagedId, UserDoesNotMatchOrg or UserNotAvailable
     * on the failure paths of registerUser.
     */
    private VPPInvitationLastAction vppInvitationLastAction = VPPInvitationLastAction.None;
    private boolean managedUserInvited = false;

    public VPPUserAccount getVppUserAccount()
    {
        return vppUserAccount;
    }

    public VPPInvitationLastAction getVppInvitationLastAction()
    {
        return vppInvitationLastAction;
    }

    public boolean isManagedUserInvited()
    {
        return managedUserInvited;
    }

    /**
     * AUTO_REGISTER registers only users that have a roster user, and otherwise records
     * MissingManagedId without calling the service. Other methods use managed registration when
     * the invitation opts in and a roster user exists, and registerNewUser otherwise. The returned
     * account is null on failure unless an earlier call set it.
     */
    public VPPUserAccount registerUser(VPPInvitation invitation, User user)
    {
        try
        {
            switch (invitation.getMethod())
            {
                case AUTO_REGISTER:
                    if (user.getRosterUser() != null)
                    {
                        vppUserAccount = helper.registerManagedUser(user);
                        managedUserInvited = true;
                    }
                    else
                    {
                        vppInvitationLastAction = VPPInvitationLastAction.MissingManagedId;
                    }
                    break;

                default:
                    if (invitation.isAutoRegisterManagedUsersToVPP() && user.getRosterUser() != null)
                    {
                        vppUserAccount = helper.registerManagedUser(user);
                        managedUserInvited = true;
                    }
                    else
                    {
                        vppUserAccount = helper.registerNewUser(user);
                    }
                    break;
            }
        }
        catch (RegisterUserException e)
        {
            // The UserNotInOrg error code maps to UserDoesNotMatchOrg, and any other registration
            // error maps to UserNotAvailable.
            if (e.getErrorNumber() == VppServiceConnection.ErrorCodes.UserNotInOrg.getCode())
            {
                vppInvitationLastAction = VPPInvitationLastAction.UserDoesNotMatchOrg;
            }
            else
            {
                vppInvitationLastAction = VPPInvitationLastAction.UserNotAvailable;
            }
            jamfLog.warn("Failed to register user " + user + " to VPP invitation " + invitation, e);
        }
        return vppUserAccount;
    }
}
