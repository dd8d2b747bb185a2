package com.pelreren.jss.mdm.actions.responses;

/**
 * The managed app configuration sent to a device: the dict an administrator enters for an app.
 */
public class ManagedAppConfigurationResponse
{
    /**
     * Wraps the entered dict in a plist document.
     */
    public static String formatPlistString(String configuration)
    {
        // The text is inserted as it is, so it must already be a plist element such as a dict.
        // Null gives an empty plist.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n" + (configuration == null ? "" : configuration.trim()) + "\n</plist>";
    }
}
