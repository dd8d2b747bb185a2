package com.pelreren.jss.knobs;

/**
 * Advanced settings that are not on any page. Each is read from the JVM system property named by
 * its key, so a deployment sets them with -Dkey=value.
 */
public class Knobs
{
    public static String getValue(SettingsKeys key)
    {
        return getValue(key, null);
    }

    public static String getValue(SettingsKeys key, String defaultValue)
    {
        String value = System.getProperty(key.getKey());
        // A value that is empty or only spaces counts as unset and gives the default; others are
        // trimmed, so -Dkey=" 5 " reads as "5".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getIntegerValue(SettingsKeys key, int defaultValue)
    {
        String value = getValue(key);
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e)
        {
            // A value that is not an int, such as "10s", gives the default instead of failing.
            return defaultValue;
        }
    }

    public static boolean getBooleanValue(SettingsKeys key)
    {
        return getBooleanValue(key, false);
    }

    public static boolean getBooleanValue(SettingsKeys key, boolean defaultValue)
    {
        String value = getValue(key);
        // Any set value other than "true" in any case is false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
