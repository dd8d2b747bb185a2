package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base of the pages of App Store apps. A link with adamId (and country) opens the app with that
 * App Store ID, or starts a new one from the store.
 */
public abstract class ITunesStoreObjectHTMLResponse<T extends App> extends SelfServiceObjectHTMLResponse<T>
{
    private static final Logger jamfLog = Logger.getLogger(ITunesStoreObjectHTMLResponse.class);

    public static final String PARAM_ADAM_ID = "adamId";
    public static final String PARAM_COUNTRY = "country";

    /** Whether an app's VPP licences can be assigned to devices. */
    public enum DeviceAssignmentAvailability
    {
        Available, NoLicenses, Ineligible
    }

    /**
     * Available when the app's VPP account holds licences of it that may go to devices;
     * NoLicenses when it holds none, Ineligible when they may only go to users.
     */
    public static DeviceAssignmentAvailability isDeviceBasedAssignmentAvailable(App app)
    {
        // Licences are looked up by App Store ID within the app's own VPP account only.
        VPPProgramLicense license = VPPProgramLicenseHelper.getJoinedProgramLicenseByAdamIdAndAdminAccount(app.getAdamId(), app.getVppAdminAccountId());
        if (license == null)
        {
            return DeviceAssignmentAvailability.NoLicenses;
        }
        return license.isDeviceAssignable() ? DeviceAssignmentAvailability.Available : DeviceAssignmentAvailability.Ineligible;
    }

    /**
     * Builds the new app for the App Store ID as targetObject; returns 307 when it sent the browser
     * elsewhere instead (the app was not found), -1 otherwise.
     */
    protected abstract int initailizeCreateObjectFromITunes(String country, String adamId);

    /**
     * With an adamId parameter, opens the listed app with that App Store ID, or else the edit page
     * of a new app built from the store; true when the browser was sent on (the list is not
     * shown).
     */
    protected boolean handleAdamIdFilteringAndRedirectToReadIfNecessary(List<T> apps)
    {
        String adamId = request.getParameter(PARAM_ADAM_ID);
        // Without an adamId, the list is shown as usual.
        if (adamId == null || adamId.trim().isEmpty())
        {
            return false;
        }
        for (T app : apps)
        {
            // Compared trimmed and as text, so " 123" matches the app with ID 123.
            if (adamId.trim().equals(String.valueOf(app.getAdamId())))
            {
                targetObject = app;
                redirectRequestToRead();
                return true;
            }
        }
        // The country is null when the link has none.
        if (initailizeCreateObjectFromITunes(request.getParameter(PARAM_COUNTRY), adamId.trim()) == REDIRECT)
        {
            return true;
        }
        T app = getTargetObject();
        // Stored under the class's session key so the edit page can take it back with rfs.
        session.setAttribute(app.getSessionIdentifier(), app);
        try
        {
            // id=-1 asks for a new object. rfs makes init take it from the session instead of
            // building an empty one.
            response.sendRedirect(respondToURI + "?id=-1&o=u&" + READ_FROM_SESSION);
        }
        catch (IOException e)
        {
            // Even when the redirect fails, true is returned, so the list is still not shown.
            jamfLog.warn("Unable to open the new app", e);
        }
        return true;
    }
}
