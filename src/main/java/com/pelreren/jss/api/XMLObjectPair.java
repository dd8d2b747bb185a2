package com.pelreren.jss.api;

import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One element of an API object's XML: its name first, and second its value, which is a plain
 * value or a list of further pairs. A list whose first pair holds the list itself is a whole
 * document: that pair names the root and the pairs after it are the root's children.
 */
public class XMLObjectPair extends Pair<String, Object>
{
    /** An attribute that tells the version an element came in with or was deprecated in. */
    public enum XMLAttribute
    {
        SINCE("since"), DEPRECATED("deprecated");

        private final String attributeName;

        XMLAttribute(String attributeName)
        {
            this.attributeName = attributeName;
        }
    }

    /** When set, the value is written as its digest rather than as itself. */
    private final HashUtils.HashAlgorithm hashAlgorithm;
    /**
     * Null writes the element with no attribute. At most one attribute is ever written.
     */
    private final Pair<XMLAttribute, String> attribute;

    public XMLObjectPair(String name, Object value)
    {
        this(name, value, null, null);
    }

    public XMLObjectPair(String name, Object value, Pair<XMLAttribute, String> attribute)
    {
        this(name, value, null, attribute);
    }

    public XMLObjectPair(String name, Object value, HashUtils.HashAlgorithm hashAlgorithm, Pair<XMLAttribute, String> attribute)
    {
        super(name, value);
        this.hashAlgorithm = hashAlgorithm;
        this.attribute = attribute;
    }

    /** The XML text of a document list (its first pair names the root). */
    public static String toXML(List<XMLObjectPair> document)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Only the first pair is written, because it holds the whole list. With L = [("computer",
        // L), ("id", 5)], the output after the declaration is <computer><id>5</id></computer>.
        document.get(0).write(xml);
        return xml.toString();
    }

    @SuppressWarnings("unchecked")
    private void write(StringBuilder xml)
    {
        Object value = getSecond();
        xml.append('<').append(getFirst());
        if (attribute != null)
        {
            // The attribute value is escaped the same way as text. The element and attribute names
            // are written as given.
            xml.append(' ').append(attribute.getFirst().attributeName).append("=\"").append(StringEscapeUtils.escapeXml(attribute.getSecond())).append('"');
        }
        xml.append('>');
        if (value instanceof List)
        {
            for (XMLObjectPair child : (List<XMLObjectPair>) value)
            {
                // The pair that holds its own list names the root and is not a child of it.
                if (child.getSecond() != value)
                {
                    child.write(xml);
                }
            }
        }
        else if (value != null)
        {
            String text = String.valueOf(value);
            // Empty text is written empty rather than as a digest.
            if (hashAlgorithm != null && !text.isEmpty())
            {
                text = HashUtils.hash(text, hashAlgorithm);
            }
            xml.append(StringEscapeUtils.escapeXml(text));
        }
        // A null value leaves the element empty, e.g. <name></name>.
        xml.append("</").append(getFirst()).append('>');
    }
}
