package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One API request on objects of one type, made by APIRouter for the request. The request's URI
 * variables (id, name, subset ...) pick the object; without any, GET lists the objects. Each
 * operation needs the object type's privilege as a role of the caller (403 otherwise). Posted XML
 * is read into pairs in the shape the XML is written in: the first pair names the root and holds
 * the list, the object's fields follow (see getObjectDefinition).
 */
public abstract class APIResource<T extends CRUDObject> extends ServerResource
{
    protected static final Logger jamfLog = Logger.getLogger(APIResource.class);

    /** A helper that lists every object of its type, for the default list answer. */
    public interface Listing<T>
    {
        List<T> getAll();
    }

    /** The object the request reads, creates, changes or deletes. */
    protected T crudObject;
    /** Bits of the parts of the object a GET asks for; resources set them from "subset". */
    protected int subset = 0;
    /** The authenticated account making the request. */
    protected Account user;

    /** An object of the type, for its privileges and names. */
    private final T prototype;
    private final CRUDHelper<T> helper;

    public APIResource(T prototype, CRUDHelper<T> helper)
    {
        this.prototype = prototype;
        this.helper = helper;
    }

    /** The object the URI variables name, or null when there is none. */
    protected abstract T getObject(Map<String, Object> uriVariables);

    /** crudObject as a document list. */
    protected abstract List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables);

    /** The fields of a posted object's root element. */
    protected abstract List<XMLObjectPair> mapXMLToObject(Element root);

    /** A new object from the posted pairs; null when the type is not created through the API. */
    protected abstract CRUDStatus<T> createObject(List<XMLObjectPair> elements);

    /** A changed copy of the object from the posted pairs; null when it is not changed through the API. */
    protected abstract CRUDStatus<T> updateObject(T crudObject, List<XMLObjectPair> elements);

    /**
     * The objects the account may see, each as id and name, under the type's plural name with a
     * size (e.g. webhooks/webhook); the objects come from a helper that is a Listing.
     */
    @SuppressWarnings("unchecked")
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // Only the default list needs a Listing helper. For any other helper, GET without
        // variables throws, and handle answers that with 500.
        if (!(helper instanceof Listing))
        {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " does not list its objects");
        }
        List<T> objects = ((Listing<T>) helper).getAll();
        List<XMLObjectPair> listXML = new ArrayList<XMLObjectPair>();
        // As the document shape requires, the first pair names the root and holds the list itself.
        listXML.add(new XMLObjectPair(elementName(prototype.getHumanReadableNamePlural()), listXML));
        listXML.add(new XMLObjectPair("size", APIUtils.objectCount(objects, user)));
        for (T o : new SiteIterable<T>(objects, user))
        {
            List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
            listXML.add(new XMLObjectPair(elementName(prototype.getHumanReadableName()), objectXML));
            objectXML.add(new XMLObjectPair("id", o.getID()));
            objectXML.add(new XMLObjectPair("name", o.getName()));
        }
        return listXML;
    }

    private static String elementName(String humanReadableName)
    {
        // " Mac Applications" gives "mac_applications"; two spaces in a row would give two
        // underscores.
        return humanReadableName.trim().toLowerCase().replace(' ', '_');
    }

    /** The posted object's fields: the pairs after the root pair. */
    protected List<XMLObjectPair> getObjectDefinition(List<XMLObjectPair> elements)
    {
        // Drops the root pair, which readElements always adds first, so the sublist never starts
        // past the end.
        return elements.subList(1, elements.size());
    }

    /** Answers the request by its method; the caller's account is in the response attribute "user". */
    public Representation handle()
    {
        // Set before dispatch so every operation and mapping method sees the caller; it is null
        // when the attribute is absent.
        user = (Account) getResponse().getAttributes().get("user");
        String method = getRequest().getMethod();
        try
        {
            if ("GET".equals(method))
            {
                return getJSSObject();
            }
            if ("POST".equals(method))
            {
                return postJSSObject(getRequest().getEntity());
            }
            if ("PUT".equals(method))
            {
                return putJSSObject(getRequest().getEntity());
            }
            if ("DELETE".equals(method))
            {
                return deleteJSSObject();
            }
            setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, method + " not supported");
        }
        catch (Exception e)
        {
            // Any failure in an operation, including a type that does not list, becomes 500 with a
            // generic message; details go only to the log.
            jamfLog.error("API " + method + " failed in " + getClass().getSimpleName(), e);
            setStatus(Status.SERVER_ERROR_INTERNAL, "The server could not answer the request");
        }
        return null;
    }

    public Representation getJSSObject()
    {
        if (!isPermitted(prototype.getPrivilegeRead()))
        {
            return null;
        }
        Map<String, Object> uriVariables = getRequest().getAttributes();
        // No URI variables means the bare type path, which lists the objects instead of reading
        // one.
        if (uriVariables.isEmpty())
        {
            return toRepresentation(mapObjectsToXMLList(uriVariables));
        }
        crudObject = getObject(uriVariables);
        if (crudObject == null)
        {
            return notFound();
        }
        return toRepresentation(mapObjectToXML(uriVariables));
    }

    public Representation postJSSObject(Representation entity)
    {
        if (!isPermitted(prototype.getPrivilegeCreate()))
        {
            return null;
        }
        List<XMLObjectPair> elements = readElements(entity);
        if (elements == null)
        {
            return null;
        }
        // createObject returning null means the type is not created through the API; isAccepted
        // answers that with 400.
        CRUDStatus<T> status = createObject(elements);
        if (!isAccepted(status, "POST"))
        {
            return null;
        }
        crudObject = status.getCrudObject();
        // On false, the request ends with 500 and the site update is not made.
        if (!helper.create(crudObject, user))
        {
            setStatus(Status.SERVER_ERROR_INTERNAL, "Unable to create the " + prototype.getHumanReadableName());
            return null;
        }
        SiteHelper.updateSiteForTargetObjectIfAware(crudObject);
        // 201 for a created object; the body describes it using the request's URI variables.
        getResponse().setStatus(Status.SUCCESS_CREATED);
        return toRepresentation(mapObjectToXML(getRequest().getAttributes()));
    }

    public Representation putJSSObject(Representation entity)
    {
        if (!isPermitted(prototype.getPrivilegeUpdate()))
        {
            return null;
        }
        Map<String, Object> uriVariables = getRequest().getAttributes();
        // The object is looked up before the body is read, so a PUT to an unknown object is 404
        // even when its body is not XML.
        T existing = getObject(uriVariables);
        if (existing == null)
        {
            return notFound();
        }
        List<XMLObjectPair> elements = readElements(entity);
        if (elements == null)
        {
            return null;
        }
        // updateObject returns a changed copy; that copy, not existing, is what helper.update
        // gets.
        CRUDStatus<T> status = updateObject(existing, elements);
        if (!isAccepted(status, "PUT"))
        {
            return null;
        }
        crudObject = status.getCrudObject();
        if (!helper.update(crudObject, user))
        {
            setStatus(Status.SERVER_ERROR_INTERNAL, "Unable to update the " + prototype.getHumanReadableName());
            return null;
        }
        SiteHelper.updateSiteForTargetObjectIfAware(crudObject);
        return toRepresentation(mapObjectToXML(uriVariables));
    }

    /** Deletes the object and answers it as it was. */
    @Delete("xml")
    public Representation deleteJSSObject()
    {
        if (!isPermitted(prototype.getPrivilegeDelete()))
        {
            return null;
        }
        Map<String, Object> uriVariables = getRequest().getAttributes();
        crudObject = getObject(uriVariables);
        if (crudObject == null)
        {
            return notFound();
        }
        // Built before the delete so the answer shows the object as it was; a failed delete
        // discards it.
        Representation deleted = toRepresentation(mapObjectToXML(uriVariables));
        if (!helper.delete(crudObject, user))
        {
            setStatus(Status.SERVER_ERROR_INTERNAL, "Unable to delete the " + prototype.getHumanReadableName());
            return null;
        }
        return deleted;
    }

    /** A blank privilege needs no role; otherwise a missing role is answered with 403. */
    private boolean isPermitted(String privilege)
    {
        // A blank privilege lets every caller through for that operation.
        if (StringUtils.isBlank(privilege) || isInRole(privilege))
        {
            return true;
        }
        setStatus(Status.CLIENT_ERROR_FORBIDDEN, "The account lacks the privilege \"" + privilege + "\"");
        return false;
    }

    /** A refused status is answered with 409 and its message; none means the method is not supported. */
    private boolean isAccepted(CRUDStatus<T> status, String method)
    {
        if (status == null)
        {
            // A null status means the type does not support the operation; it is answered with 400
            // rather than 405.
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, method + " not supported");
            return false;
        }
        if (!status.isSuccessful())
        {
            // A refusal by the resource is 409 carrying its message, so the caller sees why.
            setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + status.getMessage());
            return false;
        }
        return true;
    }

    /** The posted document as pairs (root pair first), or null, answered with 400, when it is not XML. */
    private List<XMLObjectPair> readElements(Representation entity)
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations keeps external entities and entity expansion out of
            // posted XML. Such a body gets 400, and so does every body if the parser lacks this
            // feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // An empty or missing body fails here and is answered with 400 too.
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(entity.getText()))).getDocumentElement();
        }
        catch (Exception e)
        {
            jamfLog.debug("Unreadable API request body", e);
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "The request body is not valid XML");
            return null;
        }
        List<XMLObjectPair> elements = new ArrayList<XMLObjectPair>();
        // The root pair holds the list it heads, as the written documents do; getObjectDefinition
        // skips it.
        elements.add(new XMLObjectPair(root.getNodeName(), elements));
        elements.addAll(mapXMLToObject(root));
        return elements;
    }

    /** 404, unless the resource already answered an error (such as 409 for an ambiguous key). */
    private Representation notFound()
    {
        // Keeps an error status that getObject already set, so a more specific error is not
        // overwritten with 404.
        if (!getResponse().getStatus().isError())
        {
            setStatus(Status.CLIENT_ERROR_NOT_FOUND, "The " + prototype.getHumanReadableName() + " was not found");
        }
        return null;
    }

    private static Representation toRepresentation(List<XMLObjectPair> document)
    {
        return new Representation(XMLObjectPair.toXML(document), "application/xml");
    }
}
