/*
 * Decides which version and checksum of a downloadable client artifact to hand out, the current
 * build or a legacy one. The form that takes an OS version chooses legacy through
 * shouldServeLegacyArtifact, while the one-argument form only accepts types without legacy
 * support. Both pass the choice to the private getArtifact, which reads the values from Versions
 * by type. getOSXVersionFromRequest supplies the OS version from the request's User-Agent header.
 */
package com.pelreren.jss.server;

import com.pelreren.VersionUtils;
import com.pelreren.jss.server.bin.BinServlet;
import com.pelreren.jss.server.bin.OSXVersionDetector;
import com.pelreren.jss.utils.Tuple;

import javax.servlet.http.HttpServletRequest;

public class ArtifactVersionManager
{
    /**
     * Passed with the trimmed client version to VersionUtils.isVersionLessThan to classify legacy
     * clients.
     */
    private static final String OS_X_LEGACY_CUTOFF_VERSION = "10.8.9999";

    private static final OSXVersionDetector osxDetector = new OSXVersionDetector();

    public static final String LEGACY_DIR_NAME = "legacy";

    public static VersionedArtifact getArtifact(VersionedArtifactType artifactType, String operatingSystemVersion)
    {
        //handle null type
        if (artifactType == null)
        {
            // A null type yields an empty, non-legacy artifact instead of an exception.
            return new VersionedArtifact("", "", false);
        }

        //sanitize nulls for convenience
        if (operatingSystemVersion == null)
        {
            // An empty string lets the trim in isLegacyVersion run without a null check.
            operatingSystemVersion = "";
        }

        boolean legacy = shouldServeLegacyArtifact(artifactType, operatingSystemVersion);

        return getArtifact(artifactType, legacy);
    }

    public static VersionedArtifact getArtifact(VersionedArtifactType artifactType)
    {
        // Without an OS version the legacy choice cannot be made, so legacy-enabled types must use
        // the two-argument form.
        String errorMessage = "Artifact type (" + artifactType + ") is legacy enabled and requires an macOS version parameter. \n"
                + "This ensures the correct version is delivered to the right macOS clients.";

        //Detect incorrect use of the legacy artifact selector
        if (artifactType.isLegacyEnabled())
        {
            throw new IllegalArgumentException(errorMessage);
        }

        return getArtifact(artifactType, false);
    }

    private static VersionedArtifact getArtifact(VersionedArtifactType type, boolean isLegacy)
    {
        // In the tuple, x holds the version and y holds the checksum.
        Tuple<String, String> versionAndChecksum = getVersionAndChecksumForType(type, isLegacy);
        return new VersionedArtifact(versionAndChecksum.x, versionAndChecksum.y, isLegacy);
    }

    public static boolean shouldServeLegacyArtifact(VersionedArtifactType artifactType, String operatingSystemVersion)
    {
        //only attempt to serve legacy artifacts when all of the following are true
        //1. macOS is not null
        //2. artifact type is not null
        //3. artifact type supports legacy roll-over
        //4. macOS is less than 10.9
        //5. The legacy folder exists in the var directory
        return operatingSystemVersion != null
                && artifactType != null
                && artifactType.isLegacyEnabled()
                && isLegacyVersion(operatingSystemVersion)
                && BinServlet.isLegacyFolderPresent();
    }

    public static boolean isLegacyVersion(String operatingSystemVersion)
    {
        // Whitespace around the reported version is trimmed before comparing.
        return VersionUtils.isVersionLessThan(OS_X_LEGACY_CUTOFF_VERSION, operatingSystemVersion.trim());
    }

    public static String getOSXVersionFromRequest(HttpServletRequest request)
    {
        return osxDetector.osxVersionFromUserAgentString(request.getHeader("User-Agent"));
    }

    private static Tuple<String, String> getVersionAndChecksumForType(VersionedArtifactType type, boolean isLegacy)
    {
        // A type that matches none of the branches keeps both values empty.
        String version = "";
        String checksum = "";

        // Each branch picks the legacy or current getter pair for one artifact type.
        if (type.equals(VersionedArtifactType.JAMF_BINARY))
        {
            version = isLegacy ? Versions.getLegacyJAMFBinaryVersion() : Versions.getJAMFBinaryVersion();
            checksum = isLegacy ? Versions.getLegacyJAMFBinaryChecksum() : Versions.getJAMFBinaryChecksum();
        } else if (type.equals(VersionedArtifactType.JAMF_AGENT))
        {
            version = isLegacy ? Versions.getLegacyJAMFAgentVersion() : Versions.getJAMFAgentVersion();
            checksum = isLegacy ? Versions.getLegacyJAMFAgentChecksum() : Versions.getJAMFAgentChecksum();
        } else if (type.equals(VersionedArtifactType.JAMF_HELPER))
        {
            version = isLegacy ? Versions.getLegacyJAMFHelperVersion() : Versions.getJAMFHelperVersion();
            checksum = isLegacy ? Versions.getLegacyJAMFHelperChecksum() : Versions.getJAMFHelperChecksum();
        } else if (type.equals(VersionedArtifactType.OSX_SELF_SERVICE))
        {
            version = isLegacy ? Versions.getLegacySelfServiceVersion() : Versions.getSelfServiceVersion();
            checksum = isLegacy ? Versions.getLegacySelfServiceChecksum() : Versions.getSelfServiceChecksum();
        } else if (type.equals(VersionedArtifactType.JAMF_NOTIFICATION_SERVICE))
        {
            version = isLegacy ? Versions.getLegacyJAMFNotificationServiceVersion() : Versions.getJAMFNotificationServiceVersion();
            checksum = isLegacy ? Versions.getLegacyJAMFNotificationServiceChecksum() : Versions.getJAMFNotificationServiceChecksum();
        }


        return new Tuple<String, String>(version, checksum);
    }
}
