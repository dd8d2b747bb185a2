/*
 * Turns plist XML into Dict, Array and plain Java values, and writes them back out. load parses
 * the text with DOM, requires a plist root whose first child element is a dict, and converts
 * elements recursively through readValue. marshallPlist builds the whole document as a string
 * through writeValue, escaping keys and strings, then writes it in one call. Dates in both
 * directions use UTC with whole seconds, and every failure surfaces as JAXBException.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes XML property lists. The document type is never fetched and entities are not
 * expanded, so a posted plist cannot make the server load other resources.
 */
public class JAXBPlistParser
{
    /**
     * Written before every output; load never reads this DOCTYPE.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";

    /**
     * Parses a plist document whose top object is a dict.
     *
     * @throws JAXBException when the text is no such plist
     */
    public static Plist load(String xml) throws JAXBException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A parser that does not support one of these features throws here, which the generic
            // catch turns into a failed load rather than an unguarded parse.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // Only the first element inside plist is read; any later siblings are ignored.
            Element top = root == null || !"plist".equals(root.getTagName()) ? null : firstElement(root.getFirstChild());
            Object value = top == null ? null : readValue(top);
            // Rejects a top array or scalar as well, e.g. <plist><array/></plist>.
            if (!(value instanceof Dict))
            {
                throw new JAXBException("Not a plist with a dict at its top");
            }
            return new Plist((Dict) value);
        }
        catch (JAXBException e)
        {
            // Rethrown as is, so its own message is not wrapped by the catch below.
            throw e;
        }
        catch (Exception e)
        {
            throw new JAXBException("Unable to parse plist", e);
        }
    }

    private static Element firstElement(Node node)
    {
        // Skips whitespace text, comments and other non-element nodes; returns null when no
        // element is left.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
        {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Object readValue(Element e) throws JAXBException, ParseException
    {
        String tag = e.getTagName();
        // The trimmed text serves the number, date and data cases; strings use the untrimmed
        // content so their whitespace is kept.
        String text = e.getTextContent().trim();
        switch (tag)
        {
            case "dict":
                Dict dict = new Dict();
                // Elements alternate key, value; setting key to value at the end lets the loop
                // step past the value. E.g. <key>a</key><string>x</string><key>b</key><true/>
                // gives {a="x", b=true}.
                for (Element key = firstElement(e.getFirstChild()); key != null; key = firstElement(key.getNextSibling()))
                {
                    Element value = firstElement(key.getNextSibling());
                    if (!"key".equals(key.getTagName()) || value == null)
                    {
                        throw new JAXBException("A dict must hold key and value pairs");
                    }
                    // A repeated key replaces the earlier value but keeps its first position in
                    // the map.
                    dict.put(key.getTextContent(), readValue(value));
                    key = value;
                }
                return dict;
            case "array":
                Array array = new Array();
                for (Element item = firstElement(e.getFirstChild()); item != null; item = firstElement(item.getNextSibling()))
                {
                    array.add(readValue(item));
                }
                return array;
            case "string":
                return e.getTextContent();
            case "integer":
                // Non-numeric text throws NumberFormatException, which load wraps in
                // JAXBException.
                return Long.valueOf(text);
            case "real":
                return Double.valueOf(text);
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                // A ParseException propagates to load, which wraps it.
                return dateFormat().parse(text);
            case "data":
                // The MIME decoder accepts the line breaks common in plist data.
                return Base64.getMimeDecoder().decode(text);
            default:
                throw new JAXBException("Unknown plist element " + tag);
        }
    }

    /**
     * Writes the plist as an XML document.
     *
     * @throws JAXBException when a value has no plist form or the writer fails
     */
    public static void marshallPlist(Plist plist, Writer writer) throws JAXBException
    {
        // The document is complete in memory before anything is written, so a value with no plist
        // form leaves the writer untouched.
        StringBuilder out = new StringBuilder(HEADER).append("<plist version=\"1.0\">\n");
        writeValue(plist.getDict(), out);
        out.append("</plist>\n");
        try
        {
            writer.write(out.toString());
            writer.flush();
        }
        catch (IOException e)
        {
            throw new JAXBException("Unable to write plist", e);
        }
    }

    private static void writeValue(Object value, StringBuilder out) throws JAXBException
    {
        if (value instanceof Dict)
        {
            out.append("<dict>\n");
            for (Map.Entry<String, Object> entry : ((Dict) value).entrySet())
            {
                out.append("<key>").append(StringEscapeUtils.escapeXml10(entry.getKey())).append("</key>\n");
                writeValue(entry.getValue(), out);
            }
            out.append("</dict>\n");
        }
        else if (value instanceof Array)
        {
            out.append("<array>\n");
            for (Object item : (Array) value)
            {
                writeValue(item, out);
            }
            out.append("</array>\n");
        }
        else if (value instanceof String)
        {
            out.append("<string>").append(StringEscapeUtils.escapeXml10((String) value)).append("</string>\n");
        }
        else if (value instanceof Long || value instanceof Integer)
        {
            // Integer and Long both become integer; other Number types such as Float fall through
            // to the exception.
            out.append("<integer>").append(value).append("</integer>\n");
        }
        else if (value instanceof Double)
        {
            out.append("<real>").append(value).append("</real>\n");
        }
        else if (value instanceof Boolean)
        {
            out.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        }
        else if (value instanceof Date)
        {
            // Milliseconds are dropped, so a read and written date loses them.
            out.append("<date>").append(dateFormat().format((Date) value)).append("</date>\n");
        }
        else if (value instanceof byte[])
        {
            // Written without line breaks; load's MIME decoder reads it either way.
            out.append("<data>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</data>\n");
        }
        else
        {
            throw new JAXBException("No plist form for " + value);
        }
    }

    private static SimpleDateFormat dateFormat()
    {
        // A new instance each call, since SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
