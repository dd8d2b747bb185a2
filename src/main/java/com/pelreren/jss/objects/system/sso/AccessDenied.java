package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses a user the identity provider signed in but the server does not let in: 403 with the
 * access denied text, and no session is kept for them.
 */
public class AccessDenied implements SsoAction
{
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public AccessDenied(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    @Override
    public void execute() throws IOException
    {
        // sendError commits the response, so nothing may be written after it. No session is
        // created here.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, SSOSettings.localizedStringTitle(SSOSettingsHTMLResponse.FIELD_ACCESS_DENIED, request));
    }
}
