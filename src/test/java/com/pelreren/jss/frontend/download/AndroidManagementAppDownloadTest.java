/*
 * Tests DownloadServlet directly against a MockServletContext rooted at src/main/webapp, so
 * bin/byoandroid.apk is read from the source tree and compared byte for byte with the reply. The
 * schema is brought up to date once for the class. Around each test a ContextLoader starts and
 * then closes a static Spring web application context on that servlet context. Invitations are
 * inserted with DataSource and read back through MobileDeviceInvitationHelper. One MockHttpSession
 * is shared by all downloads in the test, so session state carries from one request to the next.
 */
package com.pelreren.jss.frontend.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * /download/byoandroid.apk?invitation=<code> streams the management app from the webapp's
 * bin folder to a session enrolling an Android device through that invitation and ends the
 * enrollment session, and the invitation's row then records the download as its last action; an
 * unknown invitation, or none, is refused.
 */
public class AndroidManagementAppDownloadTest
{
    /**
     * FileSystemResourceLoader resolves the relative base path against the working directory, so
     * the test expects to run from the project root.
     */
    private final MockServletContext webapp = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
    private final ContextLoader loader = new ContextLoader(new StaticWebApplicationContext());

    @BeforeClass
    public static void schema() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        // Fails the whole class early if the schema changes could not be applied.
        assertTrue(schema.applySchemaChanges());
    }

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
        // The nanosecond suffix keeps the invitation code unique across runs against the same
        // database.
        String code = "j19-" + System.nanoTime();
        assertTrue(DataSource.runQuery("INSERT INTO mobile_device_invitations (name, invitation) VALUES ('j19', ?)", null, code));
        MockHttpSession session = new MockHttpSession(webapp);
        // The unknown code is refused with 403 before any valid download has happened in this
        // session.
        assertEquals(403, download(session, "/byoandroid.apk", "unknown-" + code).getStatus());

        MockHttpServletResponse response = download(session, "/byoandroid.apk", code);
        assertEquals(200, response.getStatus());
        assertEquals("application/vnd.android.package-archive", response.getContentType());
        assertEquals("attachment; filename=\"byoandroid.apk\"", response.getHeader("Content-Disposition"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/bin/byoandroid.apk")), response.getContentAsByteArray());
        // After a successful download both session attributes are gone, which shows the enrollment
        // session has ended.
        assertNull(session.getAttribute("androidEnrollmentInvitation"));
        assertNull(session.getAttribute(UserLoginType.AndroidEnrollLogin.toString()));

        // A null invitation is refused even though the session has just downloaded. An unknown
        // file name gives 404 even with a valid code.
        assertEquals(403, download(session, "/byoandroid.apk", null).getStatus());
        assertEquals(404, download(session, "/other.apk", code).getStatus());

        String other = "j19-other-" + System.nanoTime();
        assertTrue(DataSource.runQuery("INSERT INTO mobile_device_invitations (name, invitation) VALUES ('j19', ?)", null, other));
        // A second invitation in the same session downloads again. Both rows then show
        // ManagementAppDownloaded with a positive epoch.
        assertEquals(200, download(session, "/byoandroid.apk", other).getStatus());
        for (String each : new String[] {code, other})
        {
            MobileDeviceInvitation stored = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitation(each);
            assertEquals(MobileDeviceInvitationLastAction.ManagementAppDownloaded, stored.getLastAction());
            assertTrue(stored.getLastActionDateEpoch() > 0);
        }
    }

    private MockHttpServletResponse download(MockHttpSession session, String file, String invitation) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(webapp, "GET", "/download" + file);
        request.setParameter("invitation", invitation);
        // Servlet path and path info are set by hand, so the servlet sees /download and the file
        // name split as a container would split them.
        request.setServletPath("/download");
        request.setPathInfo(file);
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new DownloadServlet().service(request, response);
        return response;
    }
}
