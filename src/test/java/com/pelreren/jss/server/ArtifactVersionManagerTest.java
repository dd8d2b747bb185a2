/*
 * Checks how ArtifactVersionManager picks a binary build for a macOS version from
 * versions.properties files in the bin folder and its legacy subfolder. The test writes the
 * current properties and asks for 10.8.5 without a legacy folder. It then creates the legacy
 * folder with its own properties, asks again, and checks that 10.9 and 10.12.1 stay current. The
 * After method removes both files and the legacy folder, and removes the bin folder only if this
 * test created it.
 */
package com.pelreren.jss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.server.bin.BinServlet;
import com.pelreren.jss.server.bin.OSXVersionDetector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The legacy build is picked for macOS below 10.9 when the legacy folder exists, the current
 * one otherwise.
 */
public class ArtifactVersionManagerTest
{
    private final File legacy = new File(BinServlet.getBinFolder(), ArtifactVersionManager.LEGACY_DIR_NAME);
    /**
     * True only when mkdirs actually created the bin folder, so teardown never deletes a bin
     * folder that existed before.
     */
    private boolean createdBin;

    @After
    public void removeFolders() throws Exception
    {
        FileUtils.deleteDirectory(legacy);
        new File(BinServlet.getBinFolder(), "versions.properties").delete();
        if (createdBin)
        {
            BinServlet.getBinFolder().delete();
        }
    }

    @Test
    public void legacyBuildOnlyForOldMacOSWhenTheLegacyFolderExists() throws Exception
    {
        createdBin = BinServlet.getBinFolder().mkdirs();
        Files.write(new File(BinServlet.getBinFolder(), "versions.properties").toPath(), "jamf.version=10.1\njamf.checksum=abc\n".getBytes(StandardCharsets.UTF_8));

        VersionedArtifact noLegacyFolder = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, "10.8.5");
        // Without the legacy folder even an old macOS gets the current build and its version.
        assertFalse(noLegacyFolder.isLegacy());
        assertEquals("10.1", noLegacyFolder.getVersion());

        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, "versions.properties").toPath(), "jamf.version=9.0\njamf.checksum=def\n".getBytes(StandardCharsets.UTF_8));
        // Spaces around the version do not stop 10.8.5 from selecting the legacy build.
        VersionedArtifact old = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, " 10.8.5 ");
        assertTrue(old.isLegacy());
        assertEquals("9.0", old.getVersion());
        assertEquals("def", old.getChecksum());

        // 10.9 is the first version that stays on the current build even with the legacy folder
        // present.
        assertFalse(ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, "10.9").isLegacy());
        assertFalse(ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, "10.12.1").isLegacy());
        // The user-agent form 10_8_5 is turned into the dotted 10.8.5 used above.
        assertEquals("10.8.5", new OSXVersionDetector().osxVersionFromUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5)"));
    }
}
