package com.pelreren.jss.core.objects;

/**
 * Where a user logged in from, recorded with each login event.
 */
public enum UserLoginType
{
    /**
     * Recorded with each login event to tell which entry point was used.
     */
    API,
    SSO,
    LEGACYCLIENTCOMMUNICATION,
    AndroidEnrollLogin,
    OSXSelfService,
    IOSSelfService,
    VPPInvitation
}
