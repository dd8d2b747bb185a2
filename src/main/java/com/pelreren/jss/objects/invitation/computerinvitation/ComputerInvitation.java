package com.pelreren.jss.objects.invitation.computerinvitation;

/**
 * An invitation a computer enrolls with.
 */
public class ComputerInvitation
{
    /**
     * Defaults to the DEFAULT type and an empty password rather than null.
     */
    private ComputerInvitationType computerInvitationType = ComputerInvitationType.DEFAULT;
    private String password = "";

    public ComputerInvitationType getComputerInvitationType()
    {
        return computerInvitationType;
    }

    /** The management account password the invitation gives the computers enrolling with it. */
    public String getPassword()
    {
        return password;
    }
}
