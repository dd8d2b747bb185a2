package com.pelreren.jss.activationlock;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Client of Apple's Activation Lock service: clears the lock of a supervised device with the
 * bypass code the device gave at enrollment, so the device can be erased and set up again. The
 * request is JSON (serialNumber, imei, escrowKey) posted to the URL in the JVM property
 * com.pelreren.jss.activationlock.ActivationLock_Service_URL, by default
 * http://localhost:8089/activationlock.
 */
public class ActivationLockService
{
    private static final Logger jamfLog = Logger.getLogger(ActivationLockService.class);

    private static final String URL_PROPERTY = "com.pelreren.jss.activationlock.ActivationLock_Service_URL";
    private static final String DEFAULT_URL = "http://localhost:8089/activationlock";
    /**
     * Used for both connecting and reading, so a stalled service ends the call after 30 seconds
     * instead of blocking it.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * @return the service's answer; a request that could not be made gives status 0 and the
     *         error as message
     */
    public static ActivationLockResponse clearActivationLock(MobileDevice device)
    {
        JSONObject body = new JSONObject();
        body.put("serialNumber", device.getSerialNumber());
        body.put("imei", device.getImei());
        body.put("escrowKey", device.getActivationLockBypassCode());
        HttpURLConnection connection = null;
        try
        {
            // The property is read on every call, so it can change without a restart. An
            // unparsable URL throws MalformedURLException, an IOException, and is answered as
            // status 0.
            connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so an error body must come from the error
            // stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String message = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            return new ActivationLockResponse(status, message);
        }
        catch (IOException e)
        {
            jamfLog.error("Unable to clear the Activation Lock of device " + device.getSerialNumber(), e);
            // Status 0 marks a request that never got an HTTP answer; isSuccess is false for it.
            return new ActivationLockResponse(0, e.getMessage());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
