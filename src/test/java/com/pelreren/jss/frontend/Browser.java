/*
 * Drives the admin pages over HTTP the way a browser would. The constructor waits for the server,
 * posts the sign-in form and keeps the name=value part of the Set-Cookie reply. get, post and
 * postFiles build their bodies and hand them to send, which adds that cookie when there is one,
 * writes the body, and reads the status and body into a Page.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.ITSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The admin pages as a browser uses them in the integration tests: signed in through the sign-in
 * form, the session cookie goes with every later request.
 */
public class Browser
{
    /**
     * Holds the connection as well, so header() can still read response headers after the body was
     * read.
     */
    public static class Page
    {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public String header(String name)
        {
            return connection.getHeaderField(name);
        }
    }

    private String cookie;

    /** Signs in through login.html; the reply to the sign-in is kept in signIn. */
    public Page signIn;

    public Browser(String username, String password) throws Exception
    {
        ITSupport.waitForServer();
        signIn = post("/login.html", "username", username, "password", password);
        String setCookie = signIn.header("Set-Cookie");
        // Keeps the text before the first ';', so "s=abc; Path=/" becomes "s=abc". With no
        // Set-Cookie header, later requests go without a cookie. The sign-in itself ran while
        // cookie was still null, so it carried no Cookie header.
        cookie = setCookie == null ? null : setCookie.split(";")[0];
    }

    public Page get(String path) throws Exception
    {
        return send(path, null, null);
    }

    /** Posts a form; the arguments are names and values in turn. */
    public Page post(String path, String... namesAndValues) throws Exception
    {
        StringBuilder form = new StringBuilder();
        // Expects an even count. Only values are URL-encoded, so ("q", "a b&c") becomes q=a+b%26c.
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts a multipart form: the fields (names and values in turn) and the files (field name, file
     * name and content in turn).
     */
    public Page postFiles(String path, String[] namesAndValues, Object... files) throws Exception
    {
        // The boundary comes from the nanosecond clock. Field values and file names are written as
        // given, without escaping.
        String boundary = "jss" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\"\r\n\r\n" + namesAndValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < files.length; i += 3)
        {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\"" + files[i + 1] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The content must be a byte[]; any other type fails with a ClassCastException.
            body.write((byte[]) files[i + 2]);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private Page send(String path, String contentType, byte[] form) throws Exception
    {
        Page page = new Page();
        page.connection = (HttpURLConnection) new URL(ITSupport.BASE + path).openConnection();
        // A 3xx reply comes back as such, with its own status and headers, instead of the page it
        // points to.
        page.connection.setInstanceFollowRedirects(false);
        if (cookie != null)
        {
            page.connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null)
        {
            page.connection.setDoOutput(true);
            page.connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = page.connection.getOutputStream())
            {
                out.write(form);
            }
        }
        page.status = page.connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // From 400 up the body is on the error stream, which can be null. try-with-resources skips
        // a null resource and the loop guard ends the loop at once, leaving an empty body.
        try (InputStream in = page.status < 400 ? page.connection.getInputStream() : page.connection.getErrorStream())
        {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        page.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return page;
    }
}
