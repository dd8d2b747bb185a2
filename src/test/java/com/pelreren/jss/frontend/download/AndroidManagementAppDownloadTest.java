package com.pelreren.jss.frontend.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * J19: /download/byoandroid.apk streams the management app from the webapp's bin folder to a
 * session enrolling an Android device, marks its invitation and ends the enrollment session; a
 * session without an invitation is refused.
 */
public class AndroidManagementAppDownloadTest
{
    private final MockServletContext webapp = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
    private final ContextLoader loader = new ContextLoader(new StaticWebApplicationContext());

    @Before
    public void startWebapp()
    {
        loader.initWebApplicationContext(webapp);
    }

    @After
    public void stopWebapp()
    {
        loader.closeWebApplicationContext(webapp);
    }

    @Test
    public void streamsTheAppAndEndsTheEnrollmentSession() throws Exception
    {
        MobileDeviceInvitation invitation = new MobileDeviceInvitation();
        MockHttpSession session = new MockHttpSession(webapp);
        session.setAttribute("androidEnrollmentInvitation", invitation);
        session.setAttribute(UserLoginType.AndroidEnrollLogin.toString(), "enrolling");

        MockHttpServletResponse response = download(session, "/byoandroid.apk");
        assertEquals(200, response.getStatus());
        assertEquals("application/vnd.android.package-archive", response.getContentType());
        assertEquals("attachment; filename=\"byoandroid.apk\"", response.getHeader("Content-Disposition"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/bin/byoandroid.apk")), response.getContentAsByteArray());
        assertEquals(MobileDeviceInvitationLastAction.ManagementAppDownloaded, invitation.getLastAction());
        assertNull(session.getAttribute("androidEnrollmentInvitation"));
        assertNull(session.getAttribute(UserLoginType.AndroidEnrollLogin.toString()));

        assertEquals(403, download(session, "/byoandroid.apk").getStatus());
        assertEquals(404, download(session, "/other.apk").getStatus());
    }

    private MockHttpServletResponse download(MockHttpSession session, String file) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(webapp, "GET", "/download" + file);
        request.setServletPath("/download");
        request.setPathInfo(file);
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new DownloadServlet().service(request, response);
        return response;
    }
}
