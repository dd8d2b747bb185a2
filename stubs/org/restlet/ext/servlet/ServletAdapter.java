/*
 * Stands in for Restlet's servlet extension (org.restlet.ext.servlet; the Restlet framework is
 * not served by any registry here): turns a servlet request into a Request (method, caller
 * address, basic-auth credentials, body) and writes a Response back (status, its description or
 * body, and a basic-auth challenge with a 401).
 */
package org.restlet.ext.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.representation.Representation;

public class ServletAdapter
{
    private final String realm;

    public ServletAdapter(String realm)
    {
        this.realm = realm;
    }

    public Request toRequest(HttpServletRequest servletRequest) throws IOException
    {
        String body = IOUtils.toString(servletRequest.getInputStream(), StandardCharsets.UTF_8);
        Representation entity = body.isEmpty() ? null : new Representation(body, servletRequest.getContentType());
        return new Request(servletRequest.getMethod(), new ClientInfo(servletRequest.getRemoteAddr()),
            toChallengeResponse(servletRequest.getHeader("Authorization")), entity);
    }

    /** The credentials of a "Basic base64(user:password)" header; null for none or another scheme. */
    private static ChallengeResponse toChallengeResponse(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return null;
        }
        String credentials;
        try
        {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0)
        {
            return new ChallengeResponse(credentials, new char[0]);
        }
        return new ChallengeResponse(credentials.substring(0, colon), credentials.substring(colon + 1).toCharArray());
    }

    public void commit(Response response, HttpServletResponse servletResponse) throws IOException
    {
        int code = response.getStatus().getCode();
        servletResponse.setStatus(code);
        if (code == 401)
        {
            servletResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        }
        String text;
        if (response.getEntity() != null)
        {
            servletResponse.setContentType(response.getEntity().getMediaType());
            text = response.getEntity().getText();
        }
        else
        {
            servletResponse.setContentType("text/plain");
            text = response.getStatus().getDescription();
        }
        servletResponse.setCharacterEncoding("UTF-8");
        if (text != null)
        {
            servletResponse.getWriter().write(text);
        }
    }
}
