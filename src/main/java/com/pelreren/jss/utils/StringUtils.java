package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers of this program, on top of the commons-lang3 ones (isBlank, trim, equals...).
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils
{
    /**
     * Checks shape only: one "@", no whitespace, and a dot somewhere after the "@".
     */
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * At least one digit is required, so separators alone do not pass.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9()\\-. ]*[0-9][0-9()\\-. ]*$");
    private static final Pattern HEX_GROUP = Pattern.compile("^[0-9a-fA-F]{1,2}$");
    private static final Pattern HEX_12 = Pattern.compile("^[0-9a-fA-F]{12}$");

    /** The search method (a user preference) that matches a term anywhere in the value. */
    private static final String SEARCH_METHOD_CONTAINS = "Contains";

    /**
     * @return value, or defaultValue when value is null or empty
     */
    public static String ifEmpty(String value, String defaultValue)
    {
        return isEmpty(value) ? defaultValue : value;
    }

    /**
     * Splits a search query at the delimiter into trimmed, non-empty terms, taken as typed. A
     * blank query gives an empty list.
     */
    public static List<String> getSearchTerms(String query, char delimiter)
    {
        return getSearchTerms(query, delimiter, null);
    }

    /**
     * As getSearchTerms(query, delimiter); with the search method "Contains" every term without
     * its own "*" wildcard is wrapped in "*", so it matches any value that contains it. Other
     * methods take the terms as typed.
     */
    public static List<String> getSearchTerms(String query, char delimiter, String searchMethod)
    {
        List<String> terms = new ArrayList<String>();
        if (isBlank(query))
        {
            return terms;
        }
        // The commons split drops empty tokens between adjacent delimiters. The isEmpty check
        // below skips tokens that held only spaces.
        for (String term : split(query, delimiter))
        {
            term = term.trim();
            if (term.isEmpty())
            {
                continue;
            }
            // "abc" becomes "*abc*", while "ab*" stays as typed. A null method keeps every term as
            // typed.
            if (SEARCH_METHOD_CONTAINS.equalsIgnoreCase(searchMethod) && !term.contains("*"))
            {
                term = "*" + term + "*";
            }
            terms.add(term);
        }
        return terms;
    }

    /**
     * Brings a MAC address into the stored form: six lower-case two-digit hex groups joined by
     * colons. Accepts ":" or "-" separated groups (leading zeros may be missing) and the bare 12
     * digit form, with or without "." separators.
     *
     * @throws IllegalArgumentException when the value is not a MAC address
     */
    public static String formatMACAddress(String macAddress)
    {
        if (macAddress == null)
        {
            throw new IllegalArgumentException("No MAC address");
        }
        String value = macAddress.trim();
        // Either separator may be used, even mixed. "0:1B:2c:3d:4e:5f" gives "00:1b:2c:3d:4e:5f".
        String[] groups = value.split("[:\\-]");
        StringBuilder sb = new StringBuilder();
        if (groups.length == 6)
        {
            for (String group : groups)
            {
                if (!HEX_GROUP.matcher(group).matches())
                {
                    throw new IllegalArgumentException("Not a MAC address: " + macAddress);
                }
                if (sb.length() > 0)
                {
                    sb.append(':');
                }
                sb.append(group.length() == 1 ? "0" + group : group);
            }
            return sb.toString().toLowerCase();
        }
        // Dots are removed wherever they stand, so "001b.2c3d.4e5f" gives "00:1b:2c:3d:4e:5f".
        String digits = value.replace(".", "");
        if (!HEX_12.matcher(digits).matches())
        {
            throw new IllegalArgumentException("Not a MAC address: " + macAddress);
        }
        for (int i = 0; i < 12; i += 2)
        {
            if (i > 0)
            {
                sb.append(':');
            }
            sb.append(digits, i, i + 2);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * True when formatMACAddress accepts the value, also when its colons arrive URL-escaped as %3A.
     */
    public static boolean isValidMACAddress(String macAddress)
    {
        if (macAddress == null)
        {
            return false;
        }
        try
        {
            // Only %3A is decoded; any other escape makes the value invalid.
            formatMACAddress(macAddress.replace("%3A", ":").replace("%3a", ":"));
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * True when the list holds at least one address and every non-empty entry is an e-mail
     * address. Entries are split at any of the delimiters.
     */
    public static boolean isValidEmailAddresses(String addresses, char[] delimiters)
    {
        return allMatch(addresses, delimiters, EMAIL);
    }

    /**
     * True when the list holds at least one number and every non-empty entry is a phone number
     * (digits with an optional leading "+" and the usual ( ) - . separators).
     */
    public static boolean isValidPhoneNumbers(String numbers, char[] delimiters)
    {
        return allMatch(numbers, delimiters, PHONE);
    }

    private static boolean allMatch(String list, char[] delimiters, Pattern pattern)
    {
        if (list == null)
        {
            return false;
        }
        int count = 0;
        // Each char of delimiters separates on its own; the array is not one multi-char delimiter.
        for (String entry : split(list, new String(delimiters)))
        {
            entry = entry.trim();
            if (entry.isEmpty())
            {
                continue;
            }
            if (!pattern.matcher(entry).matches())
            {
                return false;
            }
            count++;
        }
        // A list of only blanks and delimiters gives false.
        return count > 0;
    }
}
