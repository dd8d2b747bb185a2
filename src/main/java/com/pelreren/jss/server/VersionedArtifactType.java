package com.pelreren.jss.server;

/**
 * The client artifacts served from the bin folder, by file name; each has a legacy build for old
 * macOS clients.
 */
public enum VersionedArtifactType
{
    /**
     * Each name is both the file name under /bin/ and the key prefix in the versions manifest, as
     * in "jamf.version".
     */
    JAMF_BINARY("jamf"),
    JAMF_AGENT("jamfAgent"),
    JAMF_HELPER("jamfHelper"),
    OSX_SELF_SERVICE("selfservice"),
    JAMF_NOTIFICATION_SERVICE("notificationservice");

    private final String fileName;

    VersionedArtifactType(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public boolean isLegacyEnabled()
    {
        // Every type has a legacy build.
        return true;
    }

    /**
     * The type served under this file name, or null.
     */
    public static VersionedArtifactType forFileName(String fileName)
    {
        // The match is exact and case-sensitive; a null name finds no type.
        for (VersionedArtifactType type : values())
        {
            if (type.fileName.equals(fileName))
            {
                return type;
            }
        }
        return null;
    }
}
