package com.pelreren.communication.beans;

/**
 * One VPP invitation: its id and the name of the organization that invites.
 */
public class VPPInvitation
{
    /**
     * A primitive int, so an invitation read without an id keeps 0.
     */
    private int invitationId;
    private String orgName;

    public int getInvitationId()
    {
        return invitationId;
    }

    public void setInvitationId(int invitationId)
    {
        this.invitationId = invitationId;
    }

    public void setOrgName(String orgName)
    {
        this.orgName = orgName;
    }
}
