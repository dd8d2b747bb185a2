package com.pelreren.jss.dal.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for building cache keys; the repositories call them from their SpEL key expressions.
 */
public final class CacheUtils
{
    /**
     * Private so the class is used only through its static method.
     */
    private CacheUtils()
    {
    }

    /**
     * URL-encodes a value (for example a name) so that the key holds no spaces or control
     * characters; a null value stays null.
     */
    public static String cacheKeyEncode(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            // Spaces become '+', so "My Group" becomes "My+Group" in the key.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this cannot be expected to run.
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }
}
