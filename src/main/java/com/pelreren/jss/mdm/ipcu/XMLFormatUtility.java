package com.pelreren.jss.mdm.ipcu;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes values into a property list DOM: a Map becomes a dict, a Collection an array, and
 * Boolean, Integer or Long, Double, byte[] and other values true/false, integer, real, data and
 * string elements.
 */
public class XMLFormatUtility
{
    /** Appends the key and its value to a dict element. */
    public static void appendValue(Object value, String key, Document doc, Node parent)
    {
        Element keyElement = doc.createElement("key");
        keyElement.setTextContent(key);
        parent.appendChild(keyElement);
        parent.appendChild(valueElement(value, doc));
    }

    private static Element valueElement(Object value, Document doc)
    {
        // Map is checked first, so a nested DefaultData becomes a dict, not a string.
        if (value instanceof Map)
        {
            Element dict = doc.createElement("dict");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                // Keys that are not strings are written with String.valueOf.
                appendValue(entry.getValue(), String.valueOf(entry.getKey()), doc, dict);
            }
            return dict;
        }
        if (value instanceof Collection)
        {
            Element array = doc.createElement("array");
            for (Object item : (Collection<?>) value)
            {
                array.appendChild(valueElement(item, doc));
            }
            return array;
        }
        if (value instanceof Boolean)
        {
            return doc.createElement((Boolean) value ? "true" : "false");
        }
        Element element;
        // Other numbers, such as Short or Float, fall through to a string element.
        if (value instanceof Integer || value instanceof Long)
        {
            element = doc.createElement("integer");
            element.setTextContent(value.toString());
        }
        else if (value instanceof Double)
        {
            element = doc.createElement("real");
            element.setTextContent(value.toString());
        }
        else if (value instanceof byte[])
        {
            element = doc.createElement("data");
            // The standard encoder writes no line breaks; DefaultData's MIME decoder reads this
            // output as well as wrapped data.
            element.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
        }
        else
        {
            element = doc.createElement("string");
            // Null is written as an empty string, so it reads back as "", not null.
            element.setTextContent(value == null ? "" : value.toString());
        }
        return element;
    }
}
