package com.pelreren.jss.server.bin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the macOS version from a client's User-Agent: "Mac OS X 10_8_5" or "Mac OS X 10.8.5" in
 * browser and agent strings, or the Darwin kernel version of CFNetwork clients ("Darwin/12.5.0"
 * is 10.8).
 */
public class OSXVersionDetector
{
    /**
     * Accepts both underscore and dot separators; the patch number is optional.
     */
    private static final Pattern MAC_OS_X = Pattern.compile("Mac OS X (\\d+)[._](\\d+)(?:[._](\\d+))?");
    private static final Pattern DARWIN = Pattern.compile("Darwin/(\\d+)\\.");

    /**
     * The version as "10.8.5" (or "10.8" without a patch number), or null when the string names
     * none.
     */
    public String osxVersionFromUserAgentString(String userAgent)
    {
        if (userAgent == null)
        {
            return null;
        }
        Matcher m = MAC_OS_X.matcher(userAgent);
        // The Mac OS X form wins when both forms appear.
        if (m.find())
        {
            return m.group(1) + "." + m.group(2) + (m.group(3) == null ? "" : "." + m.group(3));
        }
        m = DARWIN.matcher(userAgent);
        // Only the kernel major number is used, so Darwin/12.5.0 and Darwin/12.0.0 both give
        // "10.8", with no patch number.
        if (m.find())
        {
            // Darwin 5 was 10.1, so each kernel major version is one macOS 10.x minor version.
            return "10." + (Integer.parseInt(m.group(1)) - 4);
        }
        return null;
    }
}
