package com.pelreren.jss.objects.system.sso;

/**
 * Tells which requests single sign-on treats specially.
 */
public class SsoFilter
{
    /** Whether the (lower-case) URI is a user-initiated enrollment page. */
    public static boolean isEnrollmentRequest(String requestURI)
    {
        // A substring match anywhere in the URI and case-sensitive, hence the lower-case input.
        // Null is never an enrollment request.
        return requestURI != null && requestURI.contains(Authentication.ENROLLMENT_ENDPOINT);
    }
}
