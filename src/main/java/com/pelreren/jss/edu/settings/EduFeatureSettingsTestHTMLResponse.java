/*
 * Serves eduFeatureSettingsTest.html, which only shows a result. The list view redirects to the
 * object read, and the object view tries the stored photo server URL and puts the outcome in the
 * request for the JSP. Nothing is read from the request, so the settings cannot change here.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.frontend.HTMLResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Tests the education settings: connects to the student photo server and shows whether it
 * answered ("testResult", "testSucceeded").
 */
public class EduFeatureSettingsTestHTMLResponse extends HTMLResponse<EduFeatureSettings>
{
    private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsTestHTMLResponse.class);
    /**
     * Used for both the connect and the read timeout, so a silent server can hold the test for
     * about 10 seconds in each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private EduFeatureSettings eduFeatureSettings;

    public EduFeatureSettingsTestHTMLResponse()
    {
        respondToURI = "eduFeatureSettingsTest.html";
        redirectParentURI = "eduFeatureSettings.html?id=0&o=r";
        includePageCRUDForObject = "eduFeatureSettingsTest.jsp";
        targetObject = new EduFeatureSettings();
        parentTabURI = "view/settings/all";
        selectedSideNavigationURI = "view/settings/mobileDevice";
    }

    @Override
    protected void castObject()
    {
        eduFeatureSettings = (EduFeatureSettings) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView()
    {
        boolean succeeded = false;
        String result;
        // With the photo server off, no connection is made and the test reports failure.
        if (!eduFeatureSettings.isEnablePhotosServer())
        {
            result = "The photo server is not enabled";
        }
        else
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(eduFeatureSettings.getPhotosServerURL()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int status = connection.getResponseCode();
                // Any status below 400 counts as success, so 200 or a 302 redirect pass while 404
                // or 500 fail.
                succeeded = status < HttpServletResponse.SC_BAD_REQUEST;
                result = "The photo server answered HTTP " + status;
            }
            catch (IOException | ClassCastException e)
            {
                jamfLog.info("Photo server test failed", e);
                result = "Unable to connect to the photo server: " + e.getMessage();
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }
        request.setAttribute("testSucceeded", succeeded);
        request.setAttribute("testResult", result);
        return VIEW_OBJECT;
    }

    /** Nothing is edited on this page. */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        return false;
    }
}
