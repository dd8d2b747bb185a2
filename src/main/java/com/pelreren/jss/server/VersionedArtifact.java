package com.pelreren.jss.server;

/**
 * The version and checksum of a served client artifact, and whether it is the legacy build.
 */
public class VersionedArtifact
{
    private final String version;
    private final String checksum;
    private final boolean legacy;

    public VersionedArtifact(String version, String checksum, boolean legacy)
    {
        this.version = version;
        this.checksum = checksum;
        // True when the build is served from bin/legacy.
        this.legacy = legacy;
    }

    public String getVersion()
    {
        return version;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public boolean isLegacy()
    {
        return legacy;
    }
}
