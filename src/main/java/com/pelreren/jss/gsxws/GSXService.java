package com.pelreren.jss.gsxws;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Client of the GSX service (Apple's service for warranty look-ups). It logs in with the account
 * of the GSX connection settings and asks for a device's warranty by serial number; requests and
 * answers are JSON posted to {url}/authenticate, {url}/warranty and {url}/logout.
 * <p>
 * The service URL is the JVM property com.pelreren.jss.gsxws.GSX_Service_URL, by default
 * http://localhost:8089/gsx.
 */
public class GSXService
{
    private static final Logger jamfLog = Logger.getLogger(GSXService.class);

    private static final String URL_PROPERTY = "com.pelreren.jss.gsxws.GSX_Service_URL";
    private static final String DEFAULT_URL = "http://localhost:8089/gsx";
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Holds no state of its own; the caller keeps the session. One instance therefore serves every
     * caller.
     */
    private static final GSXService instance = new GSXService();

    public static GSXService getInstance()
    {
        return instance;
    }

    /**
     * Logs in with the stored GSX account.
     *
     * @throws IOException when GSX is not set up or enabled, or the service refuses the log-in
     */
    public GSXSession openSession() throws IOException
    {
        JSONObject login = new JSONObject();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Only the first row of gsx_connection is used.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT enabled, username, password_encrypted, account_no FROM gsx_connection");
            rs = DataSource.executeQuery(ps);
            // No row, or enabled other than 1, refuses before anything is sent.
            if (!rs.next() || rs.getInt("enabled") != 1)
            {
                throw new IOException("The GSX connection is not enabled");
            }
            login.put("userId", rs.getString("username"));
            // The password is stored encrypted and is decrypted only into the log-in request.
            login.put("password", SpringBridge.beans().getPasswordHelper().decryptPassword(rs.getString("password_encrypted")));
            login.put("serviceAccountNo", rs.getString("account_no"));
        }
        catch (SQLException e)
        {
            throw new IOException("Unable to read the GSX connection", e);
        }
        finally
        {
            // Closed before the network call, so no database resources are held while waiting on
            // the service.
            DataSource.closeResultSet(ps, rs);
        }
        // optString gives "" when sessionId is missing. An empty answer does the same, because
        // post turns it into an empty object.
        String sessionId = post("authenticate", login).optString("sessionId");
        if (sessionId.isEmpty())
        {
            throw new IOException("The GSX service gave no session");
        }
        return new GSXSession(sessionId);
    }

    public WarrantyResponse getWarranty(GSXSession session, String serialNumber) throws IOException
    {
        JSONObject request = new JSONObject();
        request.put("sessionId", session.getSessionId());
        request.put("serialNumber", serialNumber);
        return new WarrantyResponse(post("warranty", request));
    }

    /**
     * Logs out; a null session (log-in failed) is ignored, and a failed log-out is only logged.
     */
    public void closeSession(GSXSession session)
    {
        if (session == null)
        {
            return;
        }
        try
        {
            JSONObject request = new JSONObject();
            request.put("sessionId", session.getSessionId());
            post("logout", request);
        }
        catch (IOException e)
        {
            jamfLog.warn("Unable to close the GSX session", e);
        }
    }

    private static JSONObject post(String operation, JSONObject body) throws IOException
    {
        // Read on every call, so a changed property applies to the next request.
        String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + operation).openConnection();
        try
        {
            // 30 seconds to connect and again to read, so one call can take about a minute before
            // failing.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Closing the stream completes the body before the status is read.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body in the error stream. That stream may be
            // null, which is read as empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (status >= 400)
            {
                // The service's answer goes into the message so the log shows why it failed.
                throw new IOException("GSX " + operation + " failed (" + status + "): " + text);
            }
            // An empty or blank answer gives an empty object instead of a parse error.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        }
        finally
        {
            // Runs on failure too, so the connection is always released.
            connection.disconnect();
        }
    }
}
