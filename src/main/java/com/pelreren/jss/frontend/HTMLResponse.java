package com.pelreren.jss.frontend;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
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

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.json.JSONObject;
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
    /**
     * Keyed by the type a subclass binds T to. A later page of the same type replaces the URI of
     * the earlier one.
     */
    private static final Map<Class<?>, String> pageURIByObjectType = new ConcurrentHashMap<Class<?>, String>();

    /** The list page of the subclass (includePageListObjects). */
    public static final int VIEW_LIST = 0;
    /** The generic list of listObjects under listHeadings. */
    public static final int VIEW_LIST_GENERIC = 1;
    /** The page of one object (includePageCRUDForObject). */
    public static final int VIEW_OBJECT = 2;
    /** The landing page (includePageObjectLandingPage). */
    public static final int VIEW_LANDING_PAGE = 3;
    /**
     * process() returns these HTTP statuses (307, 400, 403). All are 100 or more, so they never
     * clash with the view codes 0 to 3.
     */
    public static final int REDIRECT = HttpServletResponse.SC_TEMPORARY_REDIRECT;
    public static final int BAD_REQUEST = HttpServletResponse.SC_BAD_REQUEST;
    public static final int FORBIDDEN = HttpServletResponse.SC_FORBIDDEN;

    /** Request attribute: the files of a multipart POST (FileItem list), set by the front controller. */
    public static final String UPLOADED_FILES = "uploadedFiles";

    /** Shown in a password field in place of a stored password. */
    public static final String PASSWORD_PLACEHOLDER = "********";

    /**
     * begin() replaces these on every process() call, so one instance must not run two requests at
     * once.
     */
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected HttpSession session;
    protected Account user;
    /** The site the account works in; null for full access, which sees every site. */
    protected Site currentSite;
    /**
     * Must be set before process(), which asks it for the read privilege first. For an existing ID
     * it is replaced by what read() returns.
     */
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
    /**
     * The first character of the o parameter, or 'r' when o is absent or empty. A failed Save
     * switches it to 'e'.
     */
    protected char operation = 'r';
    protected List<String> listHeadings = new ArrayList<String>();
    protected List<CRUDObject> listObjects = new ArrayList<CRUDObject>();
    /** Checks a submitted form; a page that uses one builds it in getValidator(). */
    protected BaseValidator<CRUDObject> validator;

    /** Casts targetObject to the subclass's own field. */
    protected abstract void castObject();

    /**
     * Returns the code for a request without an id.
     */
    protected abstract int prepareListView();

    /**
     * Returns the code for a request with an id and neither action nor ajaxAction, and after a
     * failed Save or Delete.
     */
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

    /**
     * Fills root for an ajaxAction. A code below 100 is sent as status 200, and any other code as
     * the HTTP status.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        return BAD_REQUEST;
    }

    /** Whether the page offers the change history of its object. */
    public boolean isHistoryEnabled()
    {
        return false;
    }

    /**
     * Needs targetObject. isCloneable() follows this privilege.
     */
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

    protected BaseValidator<CRUDObject> getValidator()
    {
        return validator;
    }

    public String getRespondToURI()
    {
        return respondToURI;
    }

    /** The column headings of the list view, for its JSP. */
    public List<String> getListHeadings()
    {
        return listHeadings;
    }

    /** The objects of the list view, for its JSP. */
    public List<CRUDObject> getListObjects()
    {
        return listObjects;
    }

    /**
     * Records which page shows objects of this page's type, for links to those objects.
     */
    public static void registerPage(HTMLResponse<?> page)
    {
        if (page instanceof Assistant)
        {
            // An assistant only creates objects; their own page shows them.
            return;
        }
        // Null when the subclass's type argument can't be resolved; such a page is not registered.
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
        // The cast is unchecked. A wrong type fails where the caller uses the result, not here.
        return (T) targetObject;
    }

    /** The JSP that shows a view code, or null for a code that is not a view. */
    public String getIncludePage(int code)
    {
        switch (code)
        {
            case VIEW_LIST:
                return includePageListObjects;
            case VIEW_LIST_GENERIC:
                return "list.jsp";
            case VIEW_OBJECT:
                return includePageCRUDForObject;
            case VIEW_LANDING_PAGE:
                return includePageObjectLandingPage;
            default:
                return null;
        }
    }

    /** Marks a form field as invalid, with the message shown beside it. */
    public void addErrorToRequest(String field, String message)
    {
        addError(request, field, message, null, null, null, null);
    }

    /**
     * Marks a form field as invalid on a tabbed page; the tab, side tab and sub tab (of the named
     * sub tab set) holding the field are opened, for the first error. Null where the page has none.
     */
    public void addErrorToRequest(String field, String message, String tab, String sideTab, String subTabSet, String subTab)
    {
        addError(request, field, message, tab, sideTab, subTabSet, subTab);
    }

    static void addError(HttpServletRequest request, String field, String message, String tab, String sideTab, String subTabSet, String subTab)
    {
        // Each message goes under field + "Error", for example "nameError". A second error on the
        // same field replaces the first.
        request.setAttribute(field + "Error", message);
        // Only the first error chooses the tabs to open. Later errors leave hasErrors and the tab
        // attributes as they are.
        if (request.getAttribute("hasErrors") == null)
        {
            request.setAttribute("hasErrors", Boolean.TRUE);
            request.setAttribute("errorTab", tab);
            request.setAttribute("errorSideTab", sideTab);
            request.setAttribute("errorSubTabSet", subTabSet);
            request.setAttribute("errorSubTab", subTab);
        }
    }

    /**
     * True when the criteria's opening and closing parentheses (one entry a criterion, blank for
     * none) pair up: no criterion closes more than is open, and all are closed at the end.
     */
    protected boolean parensAreBalanced(String[] openingParens, String[] closingParens)
    {
        // Example: opening {"(", "", ""} and closing {"", ")", ")"} count 1, then 0, then -1, so
        // the result is false. A criterion that both opens and closes nets 0.
        int open = 0;
        // The longer array sets the length, and a missing entry in the shorter one counts as
        // blank. A null array counts as empty, so two nulls are balanced.
        int count = Math.max(openingParens == null ? 0 : openingParens.length, closingParens == null ? 0 : closingParens.length);
        for (int i = 0; i < count; i++)
        {
            open += isMarked(openingParens, i) ? 1 : 0;
            open -= isMarked(closingParens, i) ? 1 : 0;
            if (open < 0)
            {
                return false;
            }
        }
        return open == 0;
    }

    private static boolean isMarked(String[] values, int i)
    {
        // Any non-empty text counts as one parenthesis, whatever it holds.
        return values != null && i < values.length && values[i] != null && !values[i].isEmpty();
    }

    /** Answers the request with a JSON document. */
    protected void writeJsonResponse(JSONObject json) throws IOException
    {
        writeJsonErrorResponse(json, HttpServletResponse.SC_OK);
    }

    /** Answers the request with a JSON document and the given status. */
    protected void writeJsonErrorResponse(JSONObject json, int status) throws IOException
    {
        // Status and content type are set before getWriter(), because the writer's charset is
        // fixed once it is obtained.
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json.toString());
        out.flush();
    }

    /** Sends the browser to the read view of the target object. */
    protected void redirectRequestToRead()
    {
        // Example: respondToURI "computers.html" and ID 7 give "computers.html?id=7&o=r".
        redirect(respondToURI + "?id=" + targetObject.getID() + "&o=r");
    }

    /**
     * A failed redirect is only logged. Callers still return REDIRECT.
     */
    void redirect(String uri)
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
        // No warning without a site field, or when the warning was already confirmed
        // (FIELD_CONFIRM_SUBMIT=true).
        if (siteID == null || Boolean.parseBoolean(request.getParameter("FIELD_CONFIRM_SUBMIT")))
        {
            return false;
        }
        Site site = SiteHelper.getSiteByID(Integer.parseInt(siteID));
        User deviceUser = UserHelper.getUserForObject(device);
        // No warning when the site or the device's user is not found.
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
        // Only an assigned site warns.
        return site.isAssigned() && addSiteWarning(xmldoc, root, site, newUser);
    }

    private static boolean addSiteWarning(Document xmldoc, Element root, Site site, User user)
    {
        // A user already in the site (its ID among the site's IDs for the user's object type) gets
        // no warning. ID -1, an unsaved user, always gets one.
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
        // ID -1 marks an object not stored yet, as with the id parameter of process().
        return targetObject.getID() == -1 ? targetObject.create(user) : targetObject.update(user);
    }

    /**
     * Runs one request for the signed-in account and returns what to show. The page object is
     * left on the request as "htmlResponse" for the JSP.
     */
    public int process(HttpServletRequest request, HttpServletResponse response, Account user)
    {
        // begin() comes first: everything below reads the fields it sets, and init() runs before
        // any parameter is looked at.
        begin(request, response, user);
        userAction = valueOf(request.getParameter("action"));
        ajaxAction = valueOf(request.getParameter("ajaxAction"));
        String o = request.getParameter("o");
        // Only the first character counts, so "edit" reads as 'e'.
        operation = o == null || o.isEmpty() ? 'r' : o.charAt(0);

        // Read privilege is checked before any ID is read, so it guards the list view too.
        if (!user.isPrivileged(targetObject.getPrivilegeRead()))
        {
            return FORBIDDEN;
        }
        String id = request.getParameter("id");
        // No id means the list view: nothing is read, uploaded or acted on.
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
            // Example: "12" reads object 12 and "-1" starts a new object; "abc" or "" is a bad
            // request.
            objectID = Integer.parseInt(id);
        }
        catch (NumberFormatException e)
        {
            return BAD_REQUEST;
        }
        // -1 asks for a new object, which needs the create privilege. Any other ID is read into
        // the object.
        if (objectID != -1)
        {
            targetObject.setID(objectID);
            CRUDObject read = targetObject.read(user);
            if (read == null)
            {
                // Null from read() is answered as a bad request.
                return BAD_REQUEST;
            }
            targetObject = read;
        }
        else if (!isCreateable())
        {
            return FORBIDDEN;
        }
        // castObject() runs after the read, so the subclass's field holds the stored object, not
        // the template.
        castObject();
        createDynamicURLs();
        // Files are handed over before any action, so a Save sees them and their errors are
        // already on the request.
        uploadFiles();
        // ajaxAction wins when both are set; an AJAX request never runs a button action.
        if (!ajaxAction.isEmpty())
        {
            return respondWithXML();
        }
        if (!userAction.isEmpty())
        {
            return respondToAction();
        }
        // Only a plain page view drops an uploaded wallpaper. AJAX calls and button actions keep
        // it.
        if (shouldRemoveWallpaperFromSession())
        {
            session.removeAttribute("UPLOADED_WALLPAPER");
        }
        doPrivilegeChecks();
        return prepareObjectView();
    }

    /**
     * Hands each file of a multipart POST to the target object, with the other fields; a file it
     * refuses gets the object's message beside its field.
     */
    @SuppressWarnings("unchecked")
    private void uploadFiles()
    {
        // Set only for a multipart POST; null otherwise.
        List<FileItem> files = (List<FileItem>) request.getAttribute(UPLOADED_FILES);
        if (files == null)
        {
            return;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        for (Map.Entry<String, String[]> field : request.getParameterMap().entrySet())
        {
            // Only the first value of a repeated field is passed on.
            parameters.put(field.getKey(), field.getValue()[0]);
        }
        for (FileItem file : files)
        {
            // New stats for each file, so one file's error does not carry over to the next.
            FileUploadListener.FileUploadStats stats = new FileUploadListener.FileUploadStats();
            targetObject.uploadFile(file.getFieldName(), file, stats, parameters);
            if (!stats.getErrorMessage().isEmpty())
            {
                addErrorToRequest(file.getFieldName(), stats.getErrorMessage());
            }
        }
    }

    /** Takes the request and the account, and leaves the page on the request as "htmlResponse". */
    void begin(HttpServletRequest request, HttpServletResponse response, Account user)
    {
        this.request = request;
        this.response = response;
        // getSession() creates a session when the request has none.
        this.session = request.getSession();
        this.user = user;
        // A full-access account has no current site. Any other account is bound to the site of its
        // current site ID.
        this.currentSite = user.getAccessLevel() == Account.FULL_ACCESS ? null : SiteHelper.getSiteByID(user.getCurrentSiteID());
        request.setAttribute("htmlResponse", this);
        init(request);
    }

    private int respondToAction()
    {
        // Cancel needs no privilege and never saves.
        if (userAction.equals("Cancel"))
        {
            redirect(redirectParentURI);
            return REDIRECT;
        }
        if (userAction.equals("Save"))
        {
            // A new object (ID -1) needs the create privilege, an existing one update.
            if (!(targetObject.getID() == -1 ? isCreateable() : isEditable()))
            {
                return FORBIDDEN;
            }
            // save() runs only when every field read was valid.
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
            // After a failed delete, the object's page is shown again with the message on the
            // action field.
            addErrorToRequest("action", "Unable to delete " + targetObject.getName());
            return prepareObjectView();
        }
        if (userAction.equals("View"))
        {
            return processViewButton();
        }
        // Any other button, including an unknown one, goes to the subclass.
        return respondToCustomAction();
    }

    /** The View button of a group or search page: shows its members. */
    protected int processViewButton()
    {
        return BAD_REQUEST;
    }

    /**
     * Whether a wallpaper uploaded earlier ("UPLOADED_WALLPAPER" in the session) is dropped when a
     * page is shown; a page that saves an uploaded wallpaper keeps it until its save.
     */
    protected boolean shouldRemoveWallpaperFromSession()
    {
        return true;
    }

    /** Answers an AJAX request with the XML document the subclass fills. */
    int respondWithXML()
    {
        try
        {
            Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xmldoc.createElementNS(null, "response");
            xmldoc.appendChild(root);
            int code = respondToAJAXRequest(xmldoc, root);
            // A page that wrote its own answer (an InternalAJAXResponse) has committed it, and
            // nothing more may be written.
            if (response.isCommitted())
            {
                return code;
            }
            // The page's codes below 100 (0: done) mean OK; an HTTP status is the answer's status.
            response.setStatus(code < 100 ? HttpServletResponse.SC_OK : code);
            response.setContentType("text/xml;charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmldoc), new StreamResult(response.getOutputStream()));
            // Committed, so no view is shown after the XML.
            response.flushBuffer();
            return code;
        }
        catch (ParserConfigurationException | TransformerException | IOException e)
        {
            jamfLog.error("Unable to answer " + ajaxAction, e);
            // An error while building or writing the XML gives status 500.
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }

    static String valueOf(String parameter)
    {
        // An absent parameter becomes "", so callers can test isEmpty() and equals() without a
        // null check.
        return parameter == null ? "" : parameter;
    }

    /**
     * A password typed twice on the form: the field and the field + "_VERIFY". A form that shows
     * a stored password shows PASSWORD_PLACEHOLDER in its place, which means "unchanged".
     */
    protected class VerifyPassword
    {
        private final String password;
        private final String verify;

        public VerifyPassword(String field)
        {
            // Read from the page's current request, so construct it during process().
            password = request.getParameter(field);
            verify = request.getParameter(field + "_VERIFY");
        }

        /** True when the password is missing or the two entries differ. */
        public boolean isInvalid()
        {
            // A missing verify field counts as different. Two empty entries count as valid.
            return password == null || !password.equals(verify);
        }

        public boolean isPlaceholder()
        {
            // Compares the typed value only, so typing the placeholder text itself reads as
            // unchanged.
            return PASSWORD_PLACEHOLDER.equals(password);
        }

        public String getPassword()
        {
            return password;
        }
    }
}
