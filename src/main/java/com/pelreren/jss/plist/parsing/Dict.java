package com.pelreren.jss.plist.parsing;

import java.util.LinkedHashMap;

/**
 * A plist dict: keys in document order, values as read by JAXBPlistParser (String, Long, Double,
 * Boolean, java.util.Date, byte[], Dict or Array).
 */
public class Dict extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * The value as text, or null when the key is missing or holds no string.
     */
    public String getString(String key)
    {
        Object value = get(key);
        // A Long or any other non-String value gives null, not its text.
        return value instanceof String ? (String) value : null;
    }

    /**
     * The integer value, or null when the key is missing or holds no number.
     */
    public Integer getInteger(String key)
    {
        Object value = get(key);
        // Values are narrowed to int: 4294967297 reads as 1, and a Double of 2.9 reads as 2.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    /**
     * The array value, or null when the key is missing or holds no array.
     */
    public Array getArray(String key)
    {
        Object value = get(key);
        return value instanceof Array ? (Array) value : null;
    }
}
