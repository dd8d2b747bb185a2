package com.pelreren.jss.utils;

public class ObjectUtils
{
    /**
     * @return value, or defaultValue when value is null
     */
    public static <T> T ifNull(T value, T defaultValue)
    {
        // When both are null, null is returned.
        return value == null ? defaultValue : value;
    }
}
