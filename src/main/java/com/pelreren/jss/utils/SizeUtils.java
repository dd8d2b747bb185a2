/*
 * Divides a byte count by 1024 until it drops below 1024 or reaches TB, then prints it with one
 * decimal place and that unit.
 */
package com.pelreren.jss.utils;

import java.util.Locale;

/**
 * Byte counts for display.
 */
public class SizeUtils
{
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    /**
     * For example 1536 gives "1.5 KB" and 104857600 gives "100.0 MB".
     */
    public static String bytesToDisplaySize(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " bytes";
        }
        double size = bytes;
        int unit = 0;
        // Stops at TB, so 2^50 bytes gives "1024.0 TB".
        while (size >= 1024 && unit < UNITS.length - 1)
        {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]);
    }
}
