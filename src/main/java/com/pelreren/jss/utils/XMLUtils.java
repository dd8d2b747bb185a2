package com.pelreren.jss.utils;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.SaveVerification;
import com.pelreren.jss.objects.inventory.LocationInformation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the XML answers of the AJAX actions and reads posted API XML.
 */
public class XMLUtils
{
    /**
     * Appends &lt;name&gt;value&lt;/name&gt; to parent; a null value gives an empty element.
     */
    public static void addElementToDocument(Document doc, Element parent, String name, Object value)
    {
        // A null namespace gives an element in no namespace. name must be a valid XML name, or the
        // DOM call throws.
        Element element = doc.createElementNS(null, name);
        // This is a text node rather than raw markup, so characters like < and & are escaped when
        // the document is serialised.
        element.appendChild(doc.createTextNode(value == null ? "" : String.valueOf(value)));
        parent.appendChild(element);
    }

    /**
     * Appends a date field as &lt;field&gt;&lt;month/&gt;&lt;day/&gt;&lt;year/&gt;&lt;/field&gt;;
     * "-1" parts stand for no date.
     */
    public static void addDateToDocument(Document doc, Element parent, String field, String month, String day, String year)
    {
        Element element = doc.createElementNS(null, field);
        addElementToDocument(doc, element, "month", month);
        addElementToDocument(doc, element, "day", day);
        addElementToDocument(doc, element, "year", year);
        parent.appendChild(element);
    }

    /**
     * Writes a user's location under the names of the location form fields; building and
     * department are given by ID (-1 for none), as the form's select lists use them.
     */
    public static void addLocationToXML(LocationInformation location, Document doc, Element parent)
    {
        // Every field is written even when it is empty, because a null value becomes an empty
        // element.
        addElementToDocument(doc, parent, "FIELD_USERNAME", location.getUsername());
        addElementToDocument(doc, parent, "FIELD_REAL_NAME", location.getRealname());
        addElementToDocument(doc, parent, "FIELD_EMAIL_ADDRESS", location.getEmail());
        addElementToDocument(doc, parent, "FIELD_PHONE", location.getPhone());
        addElementToDocument(doc, parent, "FIELD_POSITION", location.getPosition());
        addElementToDocument(doc, parent, "FIELD_BUILDING", location.getBuilding() == null ? -1 : location.getBuilding().getID());
        addElementToDocument(doc, parent, "FIELD_DEPARTMENT", location.getDepartment() == null ? -1 : location.getDepartment().getID());
        addElementToDocument(doc, parent, "FIELD_ROOM", location.getRoom());
    }

    /**
     * Asks the page to confirm the save: sets the prompt flag and title and adds the content
     * element, which the caller builds.
     */
    public static void addSaveVerificationToXml(Document doc, Element parent, String title, Element content)
    {
        addElementToDocument(doc, parent, SaveVerification.PROMPT_FOR_SAVE_VERIFICATION, "true");
        addElementToDocument(doc, parent, SaveVerification.SAVE_VERIFICATION_TITLE, title);
        // content must belong to doc, since the DOM refuses to append a node owned by another
        // document.
        parent.appendChild(content);
    }

    /**
     * Reads posted XML into name/value pairs: an element with child elements becomes a pair
     * holding the list of its children, any other element a pair holding its trimmed text.
     */
    public static List<XMLObjectPair> parseGenericObject(NodeList nodes)
    {
        // Pairs follow document order. Repeated names give repeated pairs and are never merged.
        List<XMLObjectPair> pairs = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            // Text, comments and whitespace between elements are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            // An element holding both text and child elements keeps only its children, and its own
            // text is dropped.
            if (hasChildElements(node))
            {
                pairs.add(new XMLObjectPair(node.getNodeName(), parseGenericObject(node.getChildNodes())));
            }
            else
            {
                // An empty element gives an empty string, never null.
                pairs.add(new XMLObjectPair(node.getNodeName(), node.getTextContent().trim()));
            }
        }
        return pairs;
    }

    private static boolean hasChildElements(Node node)
    {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                return true;
            }
        }
        return false;
    }
}
