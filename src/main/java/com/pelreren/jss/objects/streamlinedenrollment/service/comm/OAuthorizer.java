/*
 * Fetches and caches the session token of one enrollment program account with a signed GET to the
 * service's session endpoint. getSessionToken returns the cached value and calls resetSessionToken
 * only when none is held. Reset clears the cache first, so any failure leaves an empty token.
 * authorizationHeader reads the account's keys and secrets at call time to build the OAuth header.
 * encode supplies the percent-encoding used in both the signature base and the header.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Gets the session token of an enrollment program account from the enrollment service: a GET of
 * /session signed with OAuth 1.0a (HMAC-SHA1) by the account's consumer key/secret and access
 * token/secret. The token is kept until reset. The service URL can be overridden with the knob
 * DEP_Service_URL_Override.
 */
public class OAuthorizer
{
    private static final Logger jamfLog = Logger.getLogger(OAuthorizer.class);
    /**
     * Used when the override knob has no value.
     */
    private static final String DEFAULT_SERVICE_URL = "https://mdmenrollment.apple.com";

    /**
     * May be null; resetSessionToken then returns "" without contacting the service.
     */
    private final DeviceEnrollmentProgramInstance instance;
    /**
     * Null until the first reset; "" after a failed one.
     */
    private String sessionToken;

    public OAuthorizer(DeviceEnrollmentProgramInstance instance)
    {
        this.instance = instance;
    }

    /**
     * The current session token, fetched when none is held; "" when the service refuses.
     */
    public synchronized String getSessionToken()
    {
        // Both null and "" trigger a fetch, so a failed fetch is retried on the next call.
        if (sessionToken == null || sessionToken.isEmpty())
        {
            return resetSessionToken();
        }
        return sessionToken;
    }

    /**
     * Fetches a new session token; "" when the service refuses or cannot be reached.
     */
    public synchronized String resetSessionToken()
    {
        // Cleared before anything else so that the early return, a refused request and an
        // exception all end with "".
        sessionToken = "";
        if (instance == null)
        {
            return sessionToken;
        }
        // Trailing slashes are stripped, so a base ending in "x/" gives "x/session" rather than
        // "x//session".
        String url = Knobs.getValue(SettingsKeys.DEP_Service_URL_Override, DEFAULT_SERVICE_URL).replaceAll("/+$", "") + "/session";
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The same url string is both requested and signed; the signature depends on them
            // matching.
            connection.setRequestProperty("Authorization", authorizationHeader("GET", url));
            connection.setRequestProperty("Accept", "application/json");
            // Reading the response code is what sends the request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                {
                    JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                    // A reply without the token field leaves "" rather than throwing.
                    sessionToken = json.has("auth_session_token") ? json.get("auth_session_token").getAsString() : "";
                }
            }
            else
            {
                jamfLog.warn("The enrollment service refused a session for " + instance.getName() + ": HTTP " + connection.getResponseCode());
            }
        }
        catch (Exception e)
        {
            // Any failure, from opening the connection through signing to parsing the reply, ends
            // here with "".
            jamfLog.error("Unable to get a session token for " + instance.getName(), e);
        }
        return sessionToken;
    }

    private String authorizationHeader(String method, String url) throws Exception
    {
        // TreeMap keeps the parameters sorted by name, the order OAuth requires in the signature
        // base; the header uses the same order.
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", instance.getConsumerKey());
        params.put("oauth_token", instance.getAccessToken());
        params.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch, not milliseconds.
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // A fresh random nonce per request, in hex.
        params.put("oauth_nonce", Long.toHexString(SecurityUtils.getSecureRandom().nextLong()));
        params.put("oauth_version", "1.0");
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
        {
            // Each key and value is encoded and the pairs are joined with "&", so that text is
            // itself encoded again when it goes into the base.
            normalized.append(normalized.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The base is the method, the encoded URL and the encoded parameter string, joined by "&".
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // A null secret encodes as "", so the key always keeps its "&" separator.
        String key = encode(instance.getConsumerSecret()) + "&" + encode(instance.getAccessSecret());
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signature is added only after signing, so it is not part of its own base but still
        // appears in the header.
        params.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : params.entrySet())
        {
            // 6 is the length of "OAuth ", so only the first parameter gets no leading comma.
            header.append(header.length() == 6 ? "" : ", ").append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String encode(String value) throws IOException
    {
        // URLEncoder does form encoding; the replacements turn it into strict percent-encoding.
        // For example "a b*~" first becomes "a+b%2A%7E" and then "a%20b%2A~". A literal "+" was
        // already "%2B", so every remaining "+" stands for a space.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
