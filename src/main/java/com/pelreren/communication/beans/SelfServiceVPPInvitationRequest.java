package com.pelreren.communication.beans;

/**
 * Self Service asks for the user's VPP invitations; the invitations listed are to be sent.
 */
public class SelfServiceVPPInvitationRequest
{
    /**
     * Null when the request has no invitations element.
     */
    private VPPInvitations invitations;

    public VPPInvitations getInvitations()
    {
        return invitations;
    }
}
