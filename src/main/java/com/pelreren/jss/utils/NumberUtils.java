package com.pelreren.jss.utils;

/**
 * Number parsing for request parameters.
 */
public class NumberUtils
{
    private NumberUtils()
    {
    }

    /** The text as an int; 0 when it is null or not a number. */
    public static int toInt(String value)
    {
        try
        {
            // Surrounding spaces are ignored; a number outside int range also gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
