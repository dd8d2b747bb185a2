package com.pelreren.jss.objects.volumepurchaseprograminvitation;

/**
 * How far a user has got with a VPP invitation; the value is what vpp_invitation_usage stores.
 */
public enum VPPInvitationLastAction
{
    /**
     * These numbers are what is stored. Keep each constant's number when renaming or adding
     * constants.
     */
    None(0),
    EmailSent(1),
    EmailFailed(2),
    MDMSent(3),
    UserViewedLoginPage(4),
    UserLoggedIn(5),
    VPPUserRegistered(6),
    VPPUserRegistrationFailed(7),
    UserClickedVPPAssociationURL(8),
    VPPUserAssociated(9),
    UserRetired(10),
    CreatedWithAPI(11),
    MissingManagedId(12),
    UserDoesNotMatchOrg(13),
    UserNotAvailable(14);

    private final int value;

    VPPInvitationLastAction(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The action a stored value names; None for an unknown value. */
    public static VPPInvitationLastAction fromValue(int value)
    {
        // Any number not listed, including one from a newer constant, reads back as None.
        for (VPPInvitationLastAction a : values())
        {
            if (a.value == value)
            {
                return a;
            }
        }
        return None;
    }
}
