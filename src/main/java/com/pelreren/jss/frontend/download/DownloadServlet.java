/*
 * Sends the Android management app as an attachment, and only when the request path names its
 * file; any other path gets 404. doGet first records in the session any invitation named by the
 * request, together with an Android enrollment login flag, then refuses with 403 a session holding
 * no invitation. send() then asks the Downloadable whether the request is valid, opens its content
 * for the requested version, streams it to the response and tells the Downloadable when the
 * download has finished.
 */
package com.pelreren.jss.frontend.download;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Sends the Downloadable named by the path (/download/byoandroid.apk) as an attachment. The
 * Android management app goes only to a session enrolling a device, which holds its invitation;
 * a request naming an invitation (?invitation=, the code of its enrollment link) starts that session.
 */
public class DownloadServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(DownloadServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // This object supplies the file name matched against the path, and later carries the
        // session's invitation into send().
        AndroidManagementAppDownloadable app = new AndroidManagementAppDownloadable();
        if (!("/" + app.getFileName()).equals(request.getPathInfo()))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // When the lookup finds nothing, the session is left as it was, so an invitation stored by
        // an earlier request still counts.
        MobileDeviceInvitation named = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitation(request.getParameter("invitation"));
        if (named != null)
        {
            request.getSession().setAttribute("androidEnrollmentInvitation", named);
            request.getSession().setAttribute(UserLoginType.AndroidEnrollLogin.toString(), Boolean.TRUE);
        }
        // Read back from the session rather than taken from named, so a fresh invitation and an
        // earlier one both reach the app.
        app.invite = (MobileDeviceInvitation) request.getSession().getAttribute("androidEnrollmentInvitation");
        if (app.invite == null)
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        send(app, request, response);
    }

    private static void send(Downloadable download, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (!download.isValid(request))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The content is opened before any header is set, so a failure can still answer with a
        // plain 404.
        InputStream in;
        try
        {
            in = download.getContent(request.getParameter("version"));
        }
        catch (IOException e)
        {
            jamfLog.error("Unable to read " + download.getFileName(), e);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(download.getContentType());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + download.getFileName() + "\"");
        // If copying throws, the stream is still closed, but downloadFinished is not called.
        try
        {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        }
        finally
        {
            in.close();
        }
        download.downloadFinished(request);
    }
}
