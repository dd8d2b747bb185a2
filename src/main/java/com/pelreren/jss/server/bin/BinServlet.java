/*
 * Serves one file from the bin folder, named by the path after the servlet mapping. Names matching
 * a known artifact type go through ArtifactVersionManager, which uses the macOS version read from
 * the request to decide whether the legacy build is served. For those names, the version and
 * checksum are sent as headers. Any other file directly in the bin folder is served with no extra
 * headers.
 */
package com.pelreren.jss.server.bin;

import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifact;
import com.pelreren.jss.server.VersionedArtifactType;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the client artifacts of the webapp's bin folder (/bin/NAME). Clients whose macOS is
 * below the legacy cutoff get the build in bin/legacy when that folder exists.
 */
public class BinServlet extends HttpServlet
{
    private static final String BIN_DIR_NAME = "bin";

    public static File getBinFolder()
    {
        return new File(ServerUtils.getPathOfFile(BIN_DIR_NAME));
    }

    public static boolean isLegacyFolderPresent()
    {
        return new File(getBinFolder(), ArtifactVersionManager.LEGACY_DIR_NAME).isDirectory();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Only one leading slash is removed; a path info of "/jamf" gives "jamf".
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
        // Empty names and names containing a slash or ".." are refused. Only files directly inside
        // the chosen folder can therefore be addressed.
        if (name.isEmpty() || name.contains("/") || name.contains(".."))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        File folder = getBinFolder();
        VersionedArtifactType type = VersionedArtifactType.forFileName(name);
        if (type != null)
        {
            VersionedArtifact artifact = ArtifactVersionManager.getArtifact(type, ArtifactVersionManager.getOSXVersionFromRequest(request));
            // The legacy choice changes only the folder; the file name is the same in both.
            if (artifact.isLegacy())
            {
                folder = new File(folder, ArtifactVersionManager.LEGACY_DIR_NAME);
            }
            response.setHeader("X-Artifact-Version", artifact.getVersion());
            // The ETag is the manifest checksum in double quotes; a missing checksum gives an
            // empty quoted tag.
            response.setHeader("ETag", "\"" + artifact.getChecksum() + "\"");
        }
        File file = new File(folder, name);
        // A known type whose file is absent still gets a 404, even though its headers were already
        // set.
        if (!file.isFile())
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/octet-stream");
        response.setContentLength((int) file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
