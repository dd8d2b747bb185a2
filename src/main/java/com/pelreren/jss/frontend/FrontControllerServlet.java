/*
 * Maps each page's URI to its class once, in init. After that the map is only read while requests
 * are served. For each request, service finds the page class and checks the session for a
 * signed-in account. It then builds a new page instance and, for multipart bodies, wraps the
 * request so that body fields read as parameters. Next it runs the page. Last, it either forwards
 * to the JSP the page names or sends the page's error code. A page that has already committed the
 * response ends the request with nothing more written.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.edu.settings.EduFeatureSettingsHTMLResponse;
import com.pelreren.jss.edu.settings.EduFeatureSettingsTestHTMLResponse;
import com.pelreren.jss.objects.appletv.airplay.AirPlayPermissionHTMLResponse;
import com.pelreren.jss.objects.jsam.JsamHTMLResponse;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHTMLResponse;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHTMLResponse;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationAssistant;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettingsHTMLResponse;
import com.pelreren.jss.objects.macapp.MacAppAssistant;
import com.pelreren.jss.objects.macapp.MacAppHTMLResponse;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppAssistant;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHTMLResponse;
import com.pelreren.jss.objects.startupmessages.StartupMessageHTMLResponse;
import com.pelreren.jss.objects.system.ldap.LDAPServerHTMLResponse;
import com.pelreren.jss.objects.system.logging.LoggingHTMLResponse;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Answers every *.html admin page: finds the page whose respondToURI is the request's path, runs
 * it for the signed-in account (others are sent to the sign-in form) and shows the JSP it names
 * from /WEB-INF/jsp/. A multipart POST's files go to the page (HTMLResponse.UPLOADED_FILES), its
 * other fields are the request's parameters. Codes that are no view are HTTP errors (400 and up)
 * or mean the page wrote the answer itself (a redirect or a download).
 */
public class FrontControllerServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(FrontControllerServlet.class);

    /**
     * Put in front of the JSP name a page gives; for example "logging.jsp" becomes
     * "/WEB-INF/jsp/logging.jsp".
     */
    public static final String JSP_FOLDER = "/WEB-INF/jsp/";

    /** The admin pages. A new page is added here; a new instance answers each request. */
    private static final Class<?>[] PAGES = {
        StartupMessageHTMLResponse.class,
        AirPlayPermissionHTMLResponse.class,
        JsamHTMLResponse.class,
        HclSettingsHTMLResponse.class,
        LoggingHTMLResponse.class,
        LDAPServerHTMLResponse.class,
        MacAppHTMLResponse.class,
        MacAppAssistant.class,
        MobileDeviceAppHTMLResponse.class,
        MobileDeviceAppAssistant.class,
        EduFeatureSettingsHTMLResponse.class,
        EduFeatureSettingsTestHTMLResponse.class,
        MobileDeviceHTMLResponse.class,
        SmartMobileDeviceGroupHTMLResponse.class,
        MobileDeviceInvitationAssistant.class,
        SSOSettingsHTMLResponse.class,
    };

    /**
     * A TreeMap keeps the URIs sorted, so the set given to the sign-in form lists them
     * alphabetically. A later page with the same respondToURI replaces the earlier one.
     */
    private final Map<String, Class<?>> pageByURI = new TreeMap<String, Class<?>>();

    @Override
    public void init() throws ServletException
    {
        for (Class<?> pageClass : PAGES)
        {
            try
            {
                // This instance is built only to learn its URI and register it; each request gets
                // its own instance.
                HTMLResponse<?> page = newPage(pageClass);
                pageByURI.put(page.getRespondToURI(), pageClass);
                HTMLResponse.registerPage(page);
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                // A page that fails to build is logged and skipped, so its URI answers 404 while
                // the other pages keep working.
                jamfLog.error("Unable to set up the page " + pageClass.getName(), e);
            }
        }
        // The sign-in form lists the pages.
        getServletContext().setAttribute("pageURIs", pageByURI.keySet());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The servlet path begins with "/", which is dropped to match respondToURI;
        // "/logging.html" becomes "logging.html".
        String uri = request.getServletPath().substring(1);
        Class<?> pageClass = pageByURI.get(uri);
        if (pageClass == null)
        {
            // An unknown page is refused before any sign-in check.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Account user = (Account) request.getSession().getAttribute(SignInServlet.SESSION_USER);
        if (user == null)
        {
            // The path and query are kept so that sign-in can come back here. For example,
            // "a.html" with query "id=3" is sent as then=a.html%3Fid%3D3.
            String then = request.getQueryString() == null ? uri : uri + "?" + request.getQueryString();
            response.sendRedirect(SignInServlet.URI + "?then=" + URLEncoder.encode(then, "UTF-8"));
            return;
        }
        HTMLResponse<?> page;
        try
        {
            // A fresh page per request, since page fields such as an assistant's steps and buttons
            // hold the state of one request.
            page = newPage(pageClass);
            request = ServletFileUpload.isMultipartContent(request) ? multipart(request) : request;
        }
        catch (ReflectiveOperationException | FileUploadException e)
        {
            // Reflection and upload parsing failures are rethrown as ServletException for the
            // container to report.
            throw new ServletException(e);
        }
        int code = page.process(request, response, user);
        // A page that redirected or streamed a download has committed the response, and forwarding
        // or sending an error after that would throw IllegalStateException.
        if (response.isCommitted())
        {
            return;
        }
        String jsp = page.getIncludePage(code);
        // A null or empty JSP name means the code has no view.
        if (jsp != null && !jsp.isEmpty())
        {
            request.getRequestDispatcher(JSP_FOLDER + jsp).forward(request, response);
        }
        else if (code >= HttpServletResponse.SC_BAD_REQUEST)
        {
            // A code below 400 with no view, such as a redirect, leaves the response as the page
            // wrote it.
            response.sendError(code);
        }
    }

    private static HttpServletRequest multipart(HttpServletRequest request) throws FileUploadException, IOException
    {
        // The map is copied because the container's parameter map cannot be changed; body fields
        // are then added after the parameters it already holds.
        final Map<String, String[]> fields = new HashMap<String, String[]>(request.getParameterMap());
        List<FileItem> files = new ArrayList<FileItem>();
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
        {
            if (item.isFormField())
            {
                // ArrayUtils.add makes a one-element array for a new name and otherwise appends,
                // so a repeated field keeps each value in order. Values are decoded as UTF-8.
                fields.put(item.getFieldName(), ArrayUtils.add(fields.get(item.getFieldName()), item.getString("UTF-8")));
            }
            else if (!item.getName().isEmpty())
            {
                // A file input left empty arrives with an empty name and is dropped.
                files.add(item);
            }
        }
        // The page reads the uploads from this attribute; the list is empty when no file was
        // chosen.
        request.setAttribute(HTMLResponse.UPLOADED_FILES, files);
        return new HttpServletRequestWrapper(request)
        {
            @Override
            public String getParameter(String name)
            {
                // The first value of a repeated field is returned, as the standard getParameter
                // does.
                return fields.containsKey(name) ? fields.get(name)[0] : null;
            }

            @Override
            public String[] getParameterValues(String name)
            {
                return fields.get(name);
            }

            @Override
            public Map<String, String[]> getParameterMap()
            {
                return fields;
            }
        };
    }

    private static HTMLResponse<?> newPage(Class<?> pageClass) throws ReflectiveOperationException
    {
        // Each page class needs a public no-argument constructor. Otherwise this throws a
        // ReflectiveOperationException, which init logs and service rethrows.
        return (HTMLResponse<?>) pageClass.getConstructor().newInstance();
    }
}
