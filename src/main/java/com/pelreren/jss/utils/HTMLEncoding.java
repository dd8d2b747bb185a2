/*
 * Two static escapers that share no state. Each walks the input one char at a time and appends
 * either the char itself or its escape to a builder.
 */
package com.pelreren.jss.utils;

/**
 * Escapes values written into HTML pages and JavaScript strings. Null gives the empty string.
 */
public class HTMLEncoding
{
    /**
     * Any object is turned to text with String.valueOf, so numbers and enums are escaped the same
     * way as strings. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    public static String encodeHTML(Object value)
    {
        if (value == null)
        {
            return "";
        }
        String s = String.valueOf(value);
        // The extra 16 chars are only a capacity hint, giving room for a few escapes before the
        // builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                // The apostrophe becomes a numeric reference, so a value cannot end a
                // single-quoted attribute.
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value for a single- or double-quoted JavaScript string; angle brackets are escaped
     * too, so the value cannot close a surrounding script tag.
     */
    public static String encodeJavaScript(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                // A backslash or either quote gets a backslash in front, so the value stays inside
                // a string of either quote style: it's becomes it\'s.
                case '\\':
                case '\'':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // \x3C and \x3E are hex escapes that JavaScript reads back as < and >.
                case '<':
                    sb.append("\\x3C");
                    break;
                case '>':
                    sb.append("\\x3E");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
