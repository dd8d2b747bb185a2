/*
 * Answers version questions: the build's own fixed version, plus the version and checksum of each
 * client artifact. Artifact values come from versions.properties in the bin folder, or in its
 * legacy subfolder for the legacy builds. Each getter passes a fixed key to artifactValue, which
 * rereads the file on every call, so a replaced manifest is picked up without a restart. A missing
 * file or key gives an empty string, never null.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.server.bin.BinServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Versions of this build.
 */
public class Versions
{
    private static final Logger jamfLog = Logger.getLogger(Versions.class);
    /** Manifest of the client artifacts in the bin folder (and in bin/legacy for the legacy builds). */
    private static final String ARTIFACT_MANIFEST = "versions.properties";

    /**
     * The version of this code, in the form the schema change actions name (see
     * database/schema/changeactions); it is stored in db_schema_information once the schema is
     * brought up to it.
     */
    private static final String JSS_VERSION = "9.97";

    public static String getJssVersion()
    {
        return JSS_VERSION;
    }

    /**
     * The getters come in groups of four per artifact: NAME.version and NAME.checksum, each in a
     * current and a legacy form. NAME matches the file name VersionedArtifactType gives that
     * artifact.
     */
    public static String getJAMFBinaryVersion()
    {
        return artifactValue(false, "jamf.version");
    }

    public static String getJAMFBinaryChecksum()
    {
        return artifactValue(false, "jamf.checksum");
    }

    /**
     * The legacy getters read only the manifest in bin/legacy. When that folder or its manifest is
     * missing, they return "" rather than the current value.
     */
    public static String getLegacyJAMFBinaryVersion()
    {
        return artifactValue(true, "jamf.version");
    }

    public static String getLegacyJAMFBinaryChecksum()
    {
        return artifactValue(true, "jamf.checksum");
    }

    public static String getJAMFAgentVersion()
    {
        return artifactValue(false, "jamfAgent.version");
    }

    public static String getJAMFAgentChecksum()
    {
        return artifactValue(false, "jamfAgent.checksum");
    }

    public static String getLegacyJAMFAgentVersion()
    {
        return artifactValue(true, "jamfAgent.version");
    }

    public static String getLegacyJAMFAgentChecksum()
    {
        return artifactValue(true, "jamfAgent.checksum");
    }

    public static String getJAMFHelperVersion()
    {
        return artifactValue(false, "jamfHelper.version");
    }

    public static String getJAMFHelperChecksum()
    {
        return artifactValue(false, "jamfHelper.checksum");
    }

    public static String getLegacyJAMFHelperVersion()
    {
        return artifactValue(true, "jamfHelper.version");
    }

    public static String getLegacyJAMFHelperChecksum()
    {
        return artifactValue(true, "jamfHelper.checksum");
    }

    public static String getSelfServiceVersion()
    {
        return artifactValue(false, "selfservice.version");
    }

    public static String getSelfServiceChecksum()
    {
        return artifactValue(false, "selfservice.checksum");
    }

    public static String getLegacySelfServiceVersion()
    {
        return artifactValue(true, "selfservice.version");
    }

    public static String getLegacySelfServiceChecksum()
    {
        return artifactValue(true, "selfservice.checksum");
    }

    public static String getJAMFNotificationServiceVersion()
    {
        return artifactValue(false, "notificationservice.version");
    }

    public static String getJAMFNotificationServiceChecksum()
    {
        return artifactValue(false, "notificationservice.checksum");
    }

    public static String getLegacyJAMFNotificationServiceVersion()
    {
        return artifactValue(true, "notificationservice.version");
    }

    public static String getLegacyJAMFNotificationServiceChecksum()
    {
        return artifactValue(true, "notificationservice.checksum");
    }

    /**
     * A value of the artifact manifest ("NAME.version", "NAME.checksum"), read from the bin folder
     * or its legacy folder; "" when the manifest or the key is missing.
     */
    private static String artifactValue(boolean legacy, String key)
    {
        // The legacy folder is the bin subfolder named by LEGACY_DIR_NAME. Both paths are rebuilt
        // on every call from the current bin folder location.
        File folder = legacy ? new File(BinServlet.getBinFolder(), ArtifactVersionManager.LEGACY_DIR_NAME) : BinServlet.getBinFolder();
        File manifest = new File(folder, ARTIFACT_MANIFEST);
        Properties properties = new Properties();
        // A missing manifest leaves the properties empty, so every key falls back to "".
        if (manifest.isFile())
        {
            try (InputStream in = new FileInputStream(manifest))
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                // A read failure is logged and not thrown, so the caller still gets a string from
                // the lookup below.
                jamfLog.error("Unable to read " + manifest, e);
            }
        }
        // Trimmed, so stray spaces in the file do not reach the version or ETag headers; for
        // example, "jamf.version=1.2 " gives "1.2".
        return properties.getProperty(key, "").trim();
    }
}
