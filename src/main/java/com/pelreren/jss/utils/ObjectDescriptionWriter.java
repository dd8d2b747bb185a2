package com.pelreren.jss.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the "label: value" description of an object used in change logs and history, as plain
 * text (one line each) or as HTML (one &lt;br/&gt;-ended line each, values escaped).
 */
public class ObjectDescriptionWriter
{
    private final boolean html;
    /**
     * Only appended to; toString gives everything added so far.
     */
    private final StringBuilder sb = new StringBuilder();

    public ObjectDescriptionWriter(boolean html)
    {
        this.html = html;
    }

    /**
     * Adds a line for a fixed value (a flag, a number); such values may be translated.
     */
    public void addAttribute(String label, Object value)
    {
        addAttribute(label, value, true);
    }

    /**
     * Adds a line. With translate, the value is a fixed word that is looked up in this class's
     * resource bundle (key = the value, default locale); a value with no entry, or any value of
     * user data (translate false), is written as it is.
     */
    public void addAttribute(String label, Object value, boolean translate)
    {
        // With translate, a null value is looked up as the empty key.
        String text = value == null ? "" : String.valueOf(value);
        if (translate)
        {
            text = translate(text);
        }
        if (html)
        {
            // Both label and value are escaped, as the value may be user data.
            sb.append("<b>").append(HTMLEncoding.encodeHTML(label)).append(":</b> ").append(HTMLEncoding.encodeHTML(text)).append("<br/>");
        }
        else
        {
            // Plain text is not escaped, so a value holding a newline runs over several lines.
            sb.append(label).append(": ").append(text).append('\n');
        }
    }

    /**
     * Adds an empty line between groups of attributes.
     */
    public void addSectionBreak()
    {
        sb.append(html ? "<br/>" : "\n");
    }

    @Override
    public String toString()
    {
        return sb.toString();
    }

    private static String translate(String text)
    {
        try
        {
            // This uses the JVM's default locale rather than the reader's, so values come out in
            // the server's language.
            ResourceBundle bundle = ResourceBundle.getBundle(ObjectDescriptionWriter.class.getName());
            return bundle.containsKey(text) ? bundle.getString(text) : text;
        }
        catch (MissingResourceException e)
        {
            return text;
        }
    }
}
