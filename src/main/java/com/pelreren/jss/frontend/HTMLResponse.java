package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.springframework.core.GenericTypeResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the admin pages of one object type. A subclass names its URI and JSPs in its
 * constructor and fills in the list view, the object view and reading a submitted form;
 * process() runs one request through them and returns a code naming what to show: one of the
 * view codes below, REDIRECT when a redirect was sent, or an HTTP error status.
 *
 * Request parameters: id (object ID, -1 for a new object; absent for the list), o (operation:
 * r read, e edit, c create), action (a button: Save, Delete, Cancel or a custom action) and
 * ajaxAction (answered with an XML document).
 */
public abstract class HTMLResponse<T extends CRUDObject>
{
    private static final Logger jamfLog = Logger.getLogger(HTMLResponse.class);
    private static final Map<Class<?>, String> pageURIByObjectType = new ConcurrentHashMap<Class<?>, String>();

    /** The list page of the subclass (includePageListObjects). */
    public static final int VIEW_LIST = 0;
    /** The generic list of listObjects under listHeadings. */
    public static final int VIEW_LIST_GENERIC = 1;
    /** The page of one object (includePageCRUDForObject). */
    public static final int VIEW_OBJECT = 2;
    /** The landing page (includePageObjectLandingPage). */
    public static final int VIEW_LANDING_PAGE = 3;
    public static final int REDIRECT = HttpServletResponse.SC_TEMPORARY_REDIRECT;
    public static final int BAD_REQUEST = HttpServletResponse.SC_BAD_REQUEST;
    public static final int FORBIDDEN = HttpServletResponse.SC_FORBIDDEN;

    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected HttpSession session;
    protected Account user;
    /** The site the account works in; null for full access, which sees every site. */
    protected Site currentSite;
    protected CRUDObject targetObject;

    protected String respondToURI = "";
    protected String redirectParentURI = "";
    protected String parentTabURI = "";
    protected String selectedSideNavigationURI = "";
    protected String includePageObjectLandingPage = "";
    protected String includePageListObjects = "";
    protected String includePageCRUDForObject = "";
    protected String createURL = "";
    protected String pageTitle = "";
    protected String titleKey = "";
    protected String userAction = "";
    protected String ajaxAction = "";
    protected char operation = 'r';
    protected List<String> listHeadings = new ArrayList<String>();
    protected List<CRUDObject> listObjects = new ArrayList<CRUDObject>();

    /** Casts targetObject to the subclass's own field. */
    protected abstract void castObject();

    protected abstract int prepareListView();

    protected abstract int prepareObjectView();

    /** Copies the submitted form onto the object; false when a field is invalid. */
    protected abstract boolean readObjectChangesFromRequest();

    /** Hook run before anything else for each request. */
    protected void init(HttpServletRequest request)
    {
    }

    /** Hook that fills URLs depending on the request, such as createURL. */
    protected void createDynamicURLs()
    {
    }

    /** Hook that marks on the request what the account may not do. */
    public void doPrivilegeChecks()
    {
    }

    /** An action the page does not know is a bad request unless the subclass handles it. */
    protected int respondToCustomAction()
    {
        return BAD_REQUEST;
    }

    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        return BAD_REQUEST;
    }

    public boolean isCreateable()
    {
        return user.isPrivileged(targetObject.getPrivilegeCreate());
    }

    public boolean isEditable()
    {
        return user.isPrivileged(targetObject.getPrivilegeUpdate());
    }

    public boolean isDeleteable()
    {
        return user.isPrivileged(targetObject.getPrivilegeDelete());
    }

    public boolean isCloneable()
    {
        return isCreateable();
    }

    public String getRespondToURI()
    {
        return respondToURI;
    }

    /**
     * Records which page shows objects of this page's type, for links to those objects.
     */
    public static void registerPage(HTMLResponse<?> page)
    {
        Class<?> type = GenericTypeResolver.resolveTypeArgument(page.getClass(), HTMLResponse.class);
        if (type != null)
        {
            pageURIByObjectType.put(type, page.getRespondToURI());
        }
    }

    /** The registered page for an object type, or "" when none is. */
    public static String getPageURI(Class<?> objectType)
    {
        String uri = pageURIByObjectType.get(objectType);
        return uri == null ? "" : uri;
    }

    @SuppressWarnings("unchecked")
    public T getTargetObject()
    {
        return (T) targetObject;
    }

    /** The JSP that shows a view code, or null for a code that is not a view. */
    public String getIncludePage(int code)
    {
        switch (code)
        {
            case VIEW_LIST:
            case VIEW_LIST_GENERIC:
                return includePageListObjects;
            case VIEW_OBJECT:
                return includePageCRUDForObject;
            case VIEW_LANDING_PAGE:
                return includePageObjectLandingPage;
            default:
                return null;
        }
    }

    /** Marks a form field as invalid, with the message shown beside it. */
    protected void addErrorToRequest(String field, String message)
    {
        request.setAttribute(field + "Error", message);
        request.setAttribute("hasErrors", Boolean.TRUE);
    }

    /** Sends the browser to the read view of the target object. */
    protected void redirectRequestToRead()
    {
        redirect(respondToURI + "?id=" + targetObject.getID() + "&o=r");
    }

    private void redirect(String uri)
    {
        try
        {
            response.sendRedirect(uri);
        }
        catch (IOException e)
        {
            jamfLog.warn("Unable to redirect to " + uri, e);
        }
    }

    /**
     * Before a device is moved to the site named by FIELD_SITE, warns that its user will be added
     * to that site too; true when the warning was added and the change awaits confirmation
     * (FIELD_CONFIRM_SUBMIT=true).
     */
    protected boolean applySiteAddedWarningForGeneral(Document xmldoc, Element root, HttpServletRequest request, CRUDObject device)
    {
        String siteID = request.getParameter("FIELD_SITE");
        if (siteID == null || Boolean.parseBoolean(request.getParameter("FIELD_CONFIRM_SUBMIT")))
        {
            return false;
        }
        Site site = SiteHelper.getSiteByID(Integer.parseInt(siteID));
        User deviceUser = UserHelper.getUserForObject(device);
        return site != null && deviceUser != null && addSiteWarning(xmldoc, root, site, deviceUser);
    }

    /**
     * Before a user is assigned to a device in a site, warns that the user will be added to that
     * site; true when the warning was added and the change awaits confirmation.
     */
    protected boolean applySiteAddedWarningForEditLocation(Document xmldoc, Element root, HttpServletRequest request, CRUDObject device, User newUser, Account account)
    {
        if (Boolean.parseBoolean(request.getParameter("FIELD_CONFIRM_SUBMIT")))
        {
            return false;
        }
        Site site = SiteHelper.getSiteForObject(device);
        return site.isAssigned() && addSiteWarning(xmldoc, root, site, newUser);
    }

    private static boolean addSiteWarning(Document xmldoc, Element root, Site site, User user)
    {
        if (user.getID() != -1 && site.getIDsForType(user.getObjectID()).contains(user.getID()))
        {
            return false;
        }
        Element warning = xmldoc.createElementNS(null, "siteWarning");
        warning.setTextContent("User " + user.getUsername() + " will be added to the site " + site.getName() + ".");
        root.appendChild(warning);
        return true;
    }

    /** Creates a new target object or updates an existing one. */
    protected boolean save()
    {
        return targetObject.getID() == -1 ? targetObject.create(user) : targetObject.update(user);
    }

    /**
     * Runs one request for the signed-in account and returns what to show. The page object is
     * left on the request as "htmlResponse" for the JSP.
     */
    public int process(HttpServletRequest request, HttpServletResponse response, Account user)
    {
        this.request = request;
        this.response = response;
        this.session = request.getSession();
        this.user = user;
        this.currentSite = user.getAccessLevel() == Account.FULL_ACCESS ? null : SiteHelper.getSiteByID(user.getCurrentSiteID());
        request.setAttribute("htmlResponse", this);
        init(request);
        userAction = valueOf(request.getParameter("action"));
        ajaxAction = valueOf(request.getParameter("ajaxAction"));
        String o = request.getParameter("o");
        operation = o == null || o.isEmpty() ? 'r' : o.charAt(0);

        if (!user.isPrivileged(targetObject.getPrivilegeRead()))
        {
            return FORBIDDEN;
        }
        String id = request.getParameter("id");
        if (id == null)
        {
            castObject();
            createDynamicURLs();
            doPrivilegeChecks();
            return prepareListView();
        }
        int objectID;
        try
        {
            objectID = Integer.parseInt(id);
        }
        catch (NumberFormatException e)
        {
            return BAD_REQUEST;
        }
        if (objectID != -1)
        {
            targetObject.setID(objectID);
            CRUDObject read = targetObject.read(user);
            if (read == null)
            {
                return BAD_REQUEST;
            }
            targetObject = read;
        }
        else if (!isCreateable())
        {
            return FORBIDDEN;
        }
        castObject();
        createDynamicURLs();
        if (!ajaxAction.isEmpty())
        {
            return respondWithXML();
        }
        if (!userAction.isEmpty())
        {
            return respondToAction();
        }
        doPrivilegeChecks();
        return prepareObjectView();
    }

    private int respondToAction()
    {
        if (userAction.equals("Cancel"))
        {
            redirect(redirectParentURI);
            return REDIRECT;
        }
        if (userAction.equals("Save"))
        {
            if (!(targetObject.getID() == -1 ? isCreateable() : isEditable()))
            {
                return FORBIDDEN;
            }
            if (readObjectChangesFromRequest() && save())
            {
                redirectRequestToRead();
                return REDIRECT;
            }
            // Show the form again with the submitted values and their errors.
            operation = 'e';
            doPrivilegeChecks();
            return prepareObjectView();
        }
        if (userAction.equals("Delete"))
        {
            if (!isDeleteable())
            {
                return FORBIDDEN;
            }
            if (targetObject.delete(user))
            {
                redirect(redirectParentURI);
                return REDIRECT;
            }
            addErrorToRequest("action", "Unable to delete " + targetObject.getName());
            return prepareObjectView();
        }
        return respondToCustomAction();
    }

    /** Answers an AJAX request with the XML document the subclass fills. */
    private int respondWithXML()
    {
        try
        {
            Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xmldoc.createElementNS(null, "response");
            xmldoc.appendChild(root);
            int code = respondToAJAXRequest(xmldoc, root);
            if (code == BAD_REQUEST || response.isCommitted())
            {
                return code;
            }
            response.setContentType("text/xml;charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmldoc), new StreamResult(response.getOutputStream()));
            return code;
        }
        catch (ParserConfigurationException | TransformerException | IOException e)
        {
            jamfLog.error("Unable to answer " + ajaxAction, e);
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }

    private static String valueOf(String parameter)
    {
        return parameter == null ? "" : parameter;
    }
}
