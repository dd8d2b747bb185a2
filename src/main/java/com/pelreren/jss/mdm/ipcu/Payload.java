package com.pelreren.jss.mdm.ipcu;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One payload of a configuration profile, kept as its property list dictionary.
 */
public class Payload
{
    private static final Logger jamfLog = Logger.getLogger(Payload.class);

    private final DefaultData data;
    private int index;
    private int errorCount;

    protected Payload(String payloadType)
    {
        data = new DefaultData();
        data.put("PayloadType", payloadType);
        // Each new payload gets its own random upper-case UUID.
        data.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        // An Integer, so it is written as an integer element, not a string.
        data.put("PayloadVersion", 1);
    }

    /** A payload with the display name and description shown for it on the device. */
    protected Payload(String payloadType, String displayName, String description)
    {
        this(payloadType);
        data.put("PayloadDisplayName", displayName);
        data.put("PayloadDescription", description);
    }

    public String getPayloadType()
    {
        return (String) data.get("PayloadType");
    }

    public String getPayloadUUID()
    {
        return (String) data.get("PayloadUUID");
    }

    protected DefaultData getData()
    {
        return data;
    }

    /** Sets the payload's own settings to their defaults; a payload without settings has none. */
    public void setDefaults()
    {
    }

    /** Writes the payload's dict entries into the dict element parent. */
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException
    {
        appendXMLParent(doc, parent);
    }

    /** Writes the entries every payload has (type, UUID, version, names) into the dict element. */
    protected void appendXMLParent(Document doc, Node parent)
    {
        // Entries are written in insertion order, with type, UUID and version first.
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            XMLFormatUtility.appendValue(entry.getValue(), entry.getKey(), doc, parent);
        }
    }

    /** Reads the payload from its dict element. */
    public void fromXML(Node parent)
    {
        fromXML(parent, this);
    }

    /**
     * Reads a dict element into the payload: an entry whose key names a setter of the payload
     * taking a Node (setApplicationRules(Node) for ApplicationRules) is handed to it, the others
     * are kept as they are.
     */
    protected void fromXML(Node parent, Payload payload)
    {
        DefaultData read = new DefaultData();
        // The whole dict is parsed first, so an unreadable value, such as an integer outside the
        // long range, throws here before any setter runs.
        read.initWithXML(parent);
        String key = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if ("key".equals(n.getNodeName()))
            {
                key = n.getTextContent();
                continue;
            }
            if (key == null)
            {
                continue;
            }
            try
            {
                // getMethod finds only public methods, inherited ones included. The setter
                // receives the value element, not the key element.
                Method setter = payload.getClass().getMethod("set" + key, Node.class);
                setter.invoke(payload, n);
            }
            catch (NoSuchMethodException e)
            {
                // Without a setter, the value parsed above is kept under its key.
                payload.data.put(key, read.get(key));
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                // When the setter fails, the entry is logged and dropped.
                jamfLog.error("Unable to read " + key + " of a " + getPayloadType() + " payload", e);
            }
            // Cleared so that a value with no key before it is skipped.
            key = null;
        }
    }

    /**
     * Reads the payload's fields from its section of the profile form; errors are added to the
     * page and counted. A payload without fields reads nothing.
     */
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
    }

    protected void incrementErrorCount()
    {
        errorCount++;
    }

    /** The position of the payload among the profile's payloads of its type. */
    public int getIndex()
    {
        return index;
    }

    /** Whether a profile may hold more than one payload of this type. */
    public boolean isAllowMultiplePayloads()
    {
        return true;
    }
}
