package com.pelreren.jss.objects.mobiledeviceinvitation;

/**
 * The last thing that happened with an invitation.
 */
public enum MobileDeviceInvitationLastAction
{
    /**
     * Stored by name in last_action, so renaming a constant breaks reading rows that already
     * exist.
     */
    None, EmailSent, EmailFailed, ManagementAppDownloaded, EnrollmentComplete
}
