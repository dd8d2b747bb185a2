package com.pelreren.jss.frontend.download;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A file the server hands out at /download/{file name}; DownloadServlet sends it.
 */
public interface Downloadable
{
    /** False refuses the request. */
    boolean isValid(HttpServletRequest request);

    /** Called once the whole file has been sent. */
    void downloadFinished(HttpServletRequest request);

    /** The file, in the version asked for (the "version" parameter, null for the current one). */
    InputStream getContent(String version) throws IOException;

    /**
     * Sent as the content type of the download.
     */
    String getContentType();

    /**
     * The name the file is served under, the last part of /download/{file name}.
     */
    String getFileName();
}
