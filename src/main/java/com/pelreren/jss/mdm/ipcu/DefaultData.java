/*
 * Parses property list XML into an ordered map, following dict, array and scalar elements
 * recursively. The String constructor parses the text with a DOM builder that has external DTD and
 * entity loading turned off. It then takes the first dict element in document order, which is the
 * outer one when the root is a dict. initWithXML pairs each key element with the element after it,
 * and readValue turns each value element into a Java object.
 */
package com.pelreren.jss.mdm.ipcu;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A property list dictionary: keys in document order, with values String, Integer or Long,
 * Double, Boolean, byte[], List of values, or DefaultData for nested dictionaries.
 */
public class DefaultData extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(DefaultData.class);

    public DefaultData()
    {
    }

    /**
     * Reads the first dict of the property list text; unreadable text gives an empty dictionary.
     */
    public DefaultData(String xml)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These features stop the parser from loading the DTD that a plist's DOCTYPE names and
            // from resolving external entities. A parser that does not know one of these features
            // throws, and the dictionary stays empty.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // getElementsByTagName searches the whole document in order, so with a dict root this
            // is the root dict. Text with no dict gives an empty dictionary.
            Node dict = doc.getElementsByTagName("dict").item(0);
            if (dict != null)
            {
                initWithXML(dict);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad number in a value, keeps the entries read so far and
            // logs an error.
            jamfLog.error("Unable to read property list", e);
        }
    }

    /**
     * Adds the key and value pairs of a dict element.
     */
    public void initWithXML(Node dict)
    {
        String key = null;
        for (Node n = dict.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            // A key with no value element after it is replaced by the next key. A value element
            // with no key before it is skipped.
            if ("key".equals(n.getNodeName()))
            {
                key = n.getTextContent();
            }
            else if (key != null)
            {
                put(key, readValue((Element) n));
                // Clearing the key lets each key take only one value. A repeated key overwrites
                // the earlier value but keeps its first position, as LinkedHashMap does.
                key = null;
            }
        }
    }

    private static Object readValue(Element e)
    {
        String text = e.getTextContent().trim();
        switch (e.getNodeName())
        {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "integer":
                // A number that fits in an int comes back as Integer, a larger one as Long: 42
                // gives Integer 42, 3000000000 gives Long. A number beyond the long range, or one
                // with a fraction, throws NumberFormatException.
                long value = Long.parseLong(text);
                return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
            case "real":
                return Double.valueOf(text);
            case "data":
                // The MIME decoder skips line breaks, indentation and other characters outside the
                // Base64 alphabet in the data text.
                return Base64.getMimeDecoder().decode(text);
            case "dict":
                DefaultData data = new DefaultData();
                data.initWithXML(e);
                return data;
            case "array":
                List<Object> list = new ArrayList<Object>();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        list.add(readValue((Element) n));
                    }
                }
                return list;
            default:
                // Any other element, such as string or date, keeps its untrimmed text, so a date
                // stays text.
                return e.getTextContent();
        }
    }
}
