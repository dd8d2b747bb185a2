package com.pelreren.communication.beans;

/**
 * The VPP invitations open for the user.
 */
public class SelfServiceVPPInvitationResponse
{
    /**
     * Null until it is set; it is then written as the invitations element.
     */
    private VPPInvitations invitations;

    public VPPInvitations getInvitations()
    {
        return invitations;
    }

    public void setInvitations(VPPInvitations invitations)
    {
        this.invitations = invitations;
    }
}
