package com.pelreren.jss.utils;

import java.util.regex.Pattern;

public class VersionFormatUtils
{
    /**
     * Allows at most four parts, matching the four slots that toNumber fills. Surrounding spaces
     * are trimmed before matching.
     */
    private static final Pattern OS_VERSION = Pattern.compile("^\\d+(\\.\\d+){0,3}$");
    private static final long PART = 10000L;

    /**
     * True for a plain dotted operating system version of one to four numbers, such as "10.12.6",
     * the only form that the version comparisons accept.
     */
    public static boolean isMacOSVersion(String version)
    {
        return version != null && OS_VERSION.matcher(version.trim()).matches();
    }

    /**
     * Turns a dotted version into a number that sorts like the version: each of the first four
     * parts takes four decimal places, so "10.3.2" gives 10 0003 0002 0000. Text after a part's
     * leading digits is ignored and a missing part counts as 0.
     */
    public static long toNumber(String version)
    {
        // version must not be null. split drops trailing empty parts, so "10." counts as 10.0.0.0.
        String[] parts = version.trim().split("\\.");
        long number = 0;
        for (int i = 0; i < 4; i++)
        {
            // Parts beyond the fourth are dropped. Four slots of at most 9999 stay far below
            // Long.MAX_VALUE.
            number = number * PART + (i < parts.length ? leadingNumber(parts[i]) : 0);
        }
        return number;
    }

    private static long leadingNumber(String part)
    {
        int end = 0;
        // Only the first four digits are read, so a part of 12345 reads as 1234 and cannot spill
        // into the next slot.
        while (end < part.length() && end < 4 && Character.isDigit(part.charAt(end)))
        {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
