package com.pelreren;

import java.math.BigDecimal;

/**
 * Version comparisons. Each method takes the reference version first and the version being
 * tested second: isVersionLessThan("10.9", v) is true when v is below 10.9.
 */
public class VersionUtils
{
    /**
     * Compares dotted versions part by part as numbers ("10.12" is above "10.9"); missing parts
     * count as 0 and a part's non-digit tail is ignored.
     */
    private static int compareVersions(String a, String b)
    {
        // A null version has no parts and so equals "0"; a blank part also counts as 0.
        return compareParts(parts(a), parts(b), 0);
    }

    /**
     * Product versions write the minor version as decimal digits after the major one, so "9.7"
     * is above "9.63" and "9.9.3" is below "9.94". Parts after the second (such as a build
     * number) compare as numbers.
     */
    private static int compareJAMFVersions(String a, String b)
    {
        String[] x = parts(a);
        String[] y = parts(b);
        // BigDecimal.compareTo ignores scale, so "9.70" and "9.7" compare equal and the build part
        // then decides.
        int c = new BigDecimal(number(x, 0) + "." + number(x, 1)).compareTo(new BigDecimal(number(y, 0) + "." + number(y, 1)));
        return c != 0 ? c : compareParts(x, y, 2);
    }

    private static String[] parts(String version)
    {
        // Trimming lets " 10.9 " compare as "10.9".
        return version == null ? new String[0] : version.trim().split("\\.");
    }

    private static String number(String[] parts, int i)
    {
        // "3b2" gives "3". A part with no leading digit, such as "beta", or a missing part gives
        // "0".
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? "0" : digits;
    }

    private static int compareParts(String[] x, String[] y, int from)
    {
        for (int i = from; i < Math.max(x.length, y.length); i++)
        {
            // BigDecimal keeps parts longer than a long from overflowing; "007" equals "7".
            int c = new BigDecimal(number(x, i)).compareTo(new BigDecimal(number(y, i)));
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }

    public static boolean isVersionEqual(String reference, String version)
    {
        // The version goes first so the sign reads as version against reference.
        return compareVersions(version, reference) == 0;
    }

    public static boolean isVersionLessThan(String reference, String version)
    {
        return compareVersions(version, reference) < 0;
    }

    public static boolean isVersionGreaterThanOrEqual(String reference, String version)
    {
        return compareVersions(version, reference) >= 0;
    }

    public static boolean isJAMFVersionLessThan(String reference, String version)
    {
        return compareJAMFVersions(version, reference) < 0;
    }

    public static boolean isJAMFVersionGreaterThan(String reference, String version)
    {
        return compareJAMFVersions(version, reference) > 0;
    }

    public static boolean isJAMFVersionGreaterThanOrEqual(String reference, String version)
    {
        return compareJAMFVersions(version, reference) >= 0;
    }
}
