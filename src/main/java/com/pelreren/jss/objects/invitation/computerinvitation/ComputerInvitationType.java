package com.pelreren.jss.objects.invitation.computerinvitation;

/**
 * How a computer invitation enrolls: a DEFAULT invitation brings its own management account
 * password.
 */
public enum ComputerInvitationType
{
    /**
     * The only type, so a switch on it needs no other case.
     */
    DEFAULT
}
