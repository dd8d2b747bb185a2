package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the pages of objects offered in Self Service. It reads the Self Service fields of the
 * form, answers icon choices, and answers the page's table requests (the request parameter
 * INTERNAL_AJAX names the table) as JSON. With the parameter rfs ("read from session") a new
 * object built elsewhere (an assistant) is taken from the session.
 */
public abstract class SelfServiceObjectHTMLResponse<T extends SelfServiceObject> extends HTMLResponse<T>
{
    private static final Logger jamfLog = Logger.getLogger(SelfServiceObjectHTMLResponse.class);

    public static final String INTERNAL_AJAX = "internalAjax";
    public static final String READ_FROM_SESSION = "rfs";
    public static final String FIELD_INSTALL_BUTTON_TEXT = "FIELD_INSTALL_BUTTON_TEXT";
    public static final String FIELD_SELF_SERVICE_DESCRIPTION = "FIELD_SELF_SERVICE_DESCRIPTION";
    public static final String FIELD_FORCE_VIEW_DESCRIPTION = "FIELD_FORCE_VIEW_DESCRIPTION";
    public static final String FIELD_CATEGORY = "FIELD_CATEGORY";

    /** Where the page's file uploads (icons, codes, packages) are posted. */
    protected String uploadURL = "";

    /** The object the page shows. */
    public abstract T getDeployableObject();

    /** Users are being moved to a new store, so user-related settings are locked. */
    public abstract boolean isWaitingOnUserMigration();

    protected String getDefaultUploadURL()
    {
        return respondToURI;
    }

    public String getCreateURL()
    {
        return createURL;
    }

    public String getPageTitle()
    {
        return pageTitle;
    }

    @Override
    protected void init(HttpServletRequest request)
    {
        // Only with rfs. The object built elsewhere replaces the page's own, and only when its
        // class is exactly the same, so an object of another type left under the key is ignored.
        if (request.getParameter(READ_FROM_SESSION) != null)
        {
            // The key comes from the page's own object, so the page must already hold an object of
            // the expected class.
            Object stored = session.getAttribute(((SelfServiceObject) targetObject).getSessionIdentifier());
            if (stored != null && stored.getClass() == targetObject.getClass())
            {
                targetObject = (SelfServiceObject) stored;
            }
        }
    }

    @Override
    public int process(HttpServletRequest request, HttpServletResponse response, Account user)
    {
        // The normal handling runs first. A table request is answered only when that handling
        // would have shown the object.
        int code = super.process(request, response, user);
        String table = request.getParameter(INTERNAL_AJAX);
        if (table != null && code == VIEW_OBJECT)
        {
            InternalAJAXResponse internal = generateInternalAJAXResponse(table);
            if (internal == null)
            {
                // A table the page does not have is refused with BAD_REQUEST.
                return BAD_REQUEST;
            }
            try
            {
                return internal.process();
            }
            catch (IOException e)
            {
                jamfLog.error("Unable to answer " + table, e);
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }
        return code;
    }

    /** The answer to a table request; null for a table the page does not have. */
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
    {
        return null;
    }

    /** Answers a table request with its rows, as DataTables reads them ({"aaData": [...]}). */
    protected void writeAOData(List<JSONArray> rows) throws IOException
    {
        JSONObject json = new JSONObject();
        // Rows go under "aaData", the key DataTables reads. No rows give {"aaData":[]}.
        json.put("aaData", new JSONArray(rows));
        writeJsonResponse(json);
    }

    /** Takes the icon chosen in the page (iconID) and answers it back. */
    protected int respondToIconSelectionAjaxRequest(Document xmldoc, Element root)
    {
        try
        {
            // A missing or non-numeric iconID makes parseInt throw, and the request is refused.
            int iconID = Integer.parseInt(request.getParameter("iconID"));
            getDeployableObject().setIconID(iconID);
            Element icon = xmldoc.createElementNS(null, "iconID");
            icon.setTextContent(Integer.toString(iconID));
            root.appendChild(icon);
            return 0;
        }
        catch (NumberFormatException e)
        {
            return BAD_REQUEST;
        }
    }

    /** Reads the Self Service fields the form sends; false when one is invalid. */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        T object = getDeployableObject();
        // Later fields are still read after an invalid one, so every error reaches the page.
        boolean ok = true;
        String buttonText = request.getParameter(FIELD_INSTALL_BUTTON_TEXT);
        if (buttonText != null)
        {
            if (StringUtils.isBlank(buttonText))
            {
                ok = false;
                addErrorToRequest(FIELD_INSTALL_BUTTON_TEXT, "");
            }
            else
            {
                object.setInstallButtonText(buttonText.trim());
            }
        }
        String description = request.getParameter(FIELD_SELF_SERVICE_DESCRIPTION);
        if (description != null)
        {
            object.setSelfServiceDescription(description.trim());
        }
        // A cleared checkbox is not sent, so absence means false.
        object.setForceUsersToViewDescription(request.getParameter(FIELD_FORCE_VIEW_DESCRIPTION) != null);
        String category = request.getParameter(FIELD_CATEGORY);
        // isNumeric is false for null, empty and signed text, so an absent category keeps the
        // current one and -1 cannot be set here.
        if (StringUtils.isNumeric(category))
        {
            object.setPrimaryCategoryID(Integer.parseInt(category));
        }
        return ok;
    }
}
