package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of VPP invitations, each an "invitation" element.
 */
public class VPPInvitations
{
    /**
     * Starts empty rather than null; each invitation element adds one entry.
     */
    private List<VPPInvitation> invitation = new ArrayList<VPPInvitation>();

    public List<VPPInvitation> getInvitation()
    {
        return invitation;
    }
}
