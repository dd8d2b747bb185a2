package com.pelreren.jss.objects;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.NameValuePair;

/**
 * Base of every object that is created, read, updated and deleted through a CRUDHelper. Each
 * subclass names its privileges and display names in init() and gives a fixed object type ID,
 * which is also the object_type used for site assignments.
 */
public abstract class CRUDObject
{
    /**
     * The defaults are empty strings, so a type whose init() leaves a field unset gives "" rather
     * than null.
     */
    protected String privilegeCreate = "";
    protected String privilegeRead = "";
    protected String privilegeUpdate = "";
    protected String privilegeDelete = "";
    protected String humanReadableName = "";
    protected String humanReadableNamePlural = "";
    protected String apiResourceName = "";
    /** Set in init() by types whose objects are assigned to sites. */
    protected boolean siteAware = false;

    /** Extra column values shown for this object in a list view, after its name. */
    private List<String> displayFieldValues = new ArrayList<String>();
    private Site site;

    protected abstract void init();

    public abstract int getID();

    public abstract void setID(int id);

    public abstract String getName();

    public abstract void setName(String name);

    /** Fixed number of this object type. */
    public abstract int getObjectID();

    /**
     * The helper registered for this object type; the CRUD operations below go through it unless
     * a subclass reaches its helper another way.
     */
    @SuppressWarnings("unchecked")
    private CRUDHelper<CRUDObject> getRegisteredHelper()
    {
        // Looked up by getObjectID on every call. The cast assumes the helper registered for that
        // number handles this class.
        CRUDHelper<? extends CRUDObject> helper = CRUDHelper.getCRUDHelperMap().get(getObjectID());
        if (helper == null)
        {
            throw new IllegalStateException("No helper is registered for " + getClass().getSimpleName());
        }
        return (CRUDHelper<CRUDObject>) helper;
    }

    public boolean create(Account user)
    {
        // create, update and delete pass this object; read instead returns the helper's object for
        // this ID and leaves this one unchanged.
        return getRegisteredHelper().create(this, user);
    }

    public CRUDObject read(Account user)
    {
        return getRegisteredHelper().read(getID(), user);
    }

    public boolean update(Account user)
    {
        return getRegisteredHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return getRegisteredHelper().delete(this, user);
    }

    public abstract String getObjectDescription(boolean html);

    /** True for an object not stored yet (ID -1). */
    public boolean isNewObject()
    {
        // Only -1 counts as new; save() updates an object with any other ID.
        return getID() == -1;
    }

    /** Creates a new object or updates a stored one. */
    public boolean save(Account user)
    {
        return isNewObject() ? create(user) : update(user);
    }

    public String getPrivilegeCreate()
    {
        return privilegeCreate;
    }

    public String getPrivilegeRead()
    {
        return privilegeRead;
    }

    public String getPrivilegeUpdate()
    {
        return privilegeUpdate;
    }

    public String getPrivilegeDelete()
    {
        return privilegeDelete;
    }

    public String getHumanReadableName()
    {
        return humanReadableName;
    }

    public String getHumanReadableNamePlural()
    {
        return humanReadableNamePlural;
    }

    public String getApiResourceName()
    {
        return apiResourceName;
    }

    /**
     * Whether the type has a single record (a settings object) rather than a list of objects;
     * object counts leave such types out.
     */
    public boolean isOneToOneObject()
    {
        return false;
    }

    public boolean isSiteAware()
    {
        return siteAware;
    }

    /**
     * The site set on this object, or else the one it is assigned to in the database; the "None"
     * site when it has none.
     */
    public Site getSite()
    {
        // While no site is set in memory, each call asks SiteHelper again.
        return site != null ? site : SiteHelper.getSiteForObject(this);
    }

    /** Sets the site in memory; SiteHelper.updateSiteForTargetObjectIfAware stores it. */
    public void setSite(Site site)
    {
        this.site = site;
    }

    /**
     * Takes the privileges of another object type, for objects that belong to one.
     */
    protected void setInheritPrivilegesFromObject(CRUDObject owner)
    {
        // Copies the owner's values as they are now; later changes to the owner are not followed.
        privilegeCreate = owner.getPrivilegeCreate();
        privilegeRead = owner.getPrivilegeRead();
        privilegeUpdate = owner.getPrivilegeUpdate();
        privilegeDelete = owner.getPrivilegeDelete();
    }

    /**
     * Takes a file uploaded for this object from its page, with the other form fields in
     * parameters. An object that takes no files refuses it.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        // The default refuses the file by setting an error on the upload stats rather than
        // throwing; types that take files override this.
        fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
    }

    /**
     * Link to this object on the admin page that shows objects of its type.
     */
    public String getHyperlink()
    {
        return HTMLResponse.getPageURI(getClass()) + "?id=" + getID() + "&o=r";
    }

    /**
     * A copy to change without changing this object: a shallow clone, for types that are
     * Cloneable.
     */
    public CRUDObject getCopy()
    {
        try
        {
            // Object.clone is shallow: the copy shares lists such as displayFieldValues with this
            // object.
            return (CRUDObject) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Thrown for every type that does not implement Cloneable.
            throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be copied", e);
        }
    }

    /**
     * Link to the given operation (r read, e edit, c create) on this object's admin page, with the
     * extra parameters URL-encoded.
     */
    public String getHyperlink(char operation, NameValuePair... params)
    {
        // The ID and operation are not encoded; only the extra parameters are. For example, ("q",
        // "a b") appends "&q=a+b".
        StringBuilder link = new StringBuilder(HTMLResponse.getPageURI(getClass()) + "?id=" + getID() + "&o=" + operation);
        try
        {
            for (NameValuePair param : params)
            {
                // A null name or value throws NullPointerException.
                link.append('&').append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this is not expected.
            throw new IllegalStateException(e);
        }
        return link.toString();
    }

    /** Key of this object among objects of all types: its type and ID. */
    public String getUID()
    {
        // For example, type 21 with ID 5 gives "21-5".
        return getObjectID() + "-" + getID();
    }

    public List<String> getDisplayFieldValues()
    {
        // The live list, not a copy; callers add values to it directly.
        return displayFieldValues;
    }

    /**
     * Two objects are equal when they are of the same class and have the same ID.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing classes rather than using instanceof keeps equals symmetric between a subclass
        // and its parent.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        // Unsaved objects of one class (all ID -1) are equal to each other.
        return getID() == ((CRUDObject) o).getID();
    }

    @Override
    public int hashCode()
    {
        // Matches equals. The hash changes when setID runs, so an object placed in a HashSet
        // before it is saved cannot be found there afterwards.
        return 31 * getClass().getName().hashCode() + getID();
    }
}
