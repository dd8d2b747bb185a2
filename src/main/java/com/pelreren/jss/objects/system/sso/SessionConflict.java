package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses a single sign-on while another account is signed in in the same browser session: 409
 * with the session conflict text; the signed-in account stays.
 */
public class SessionConflict implements SsoAction
{
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public SessionConflict(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    @Override
    public void execute() throws IOException
    {
        // Only the 409 is sent; the session is not touched, so the signed-in account stays.
        response.sendError(HttpServletResponse.SC_CONFLICT, SSOSettings.localizedStringTitle(SSOSettingsHTMLResponse.FIELD_SESSION_CONFLICT, request));
    }
}
