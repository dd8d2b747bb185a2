package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Client of the Cloud Content Manager REST service (JSON over HTTP, under CCM_URL/api). A bucket
 * is set up for an endpoint with the server's activation code; its files are then read with the
 * read token, written with the read-write token, and the tokens renewed with the renew token
 * (each sent as a Bearer token). The client keeps the tokens it last received.
 */
public class CcmClient
{
    private static final Logger jamfLog = Logger.getLogger(CcmClient.class);
    private static final Gson GSON = new Gson();
    private static final String JSON = "application/json";

    private final String baseUrl;
    /**
     * keepTokens replaces the bucket ID and tokens as answers arrive, and nothing here
     * synchronizes them.
     */
    private String bucketId;
    private String readToken;
    private String readWriteToken;
    private String renewToken;

    public CcmClient(String ccmUrl)
    {
        // Trailing slashes are stripped so the paths join with one slash: a URL ending in ccm//
        // becomes one ending in ccm/api. A null URL gives the relative "/api".
        this.baseUrl = (ccmUrl == null ? "" : ccmUrl.replaceAll("/+$", "")) + "/api";
    }

    public void setBucketId(String bucketId)
    {
        this.bucketId = bucketId;
    }

    void setTokens(String readToken, String readWriteToken, String renewToken)
    {
        this.readToken = readToken;
        this.readWriteToken = readWriteToken;
        this.renewToken = renewToken;
    }

    /** Sets up a new bucket for the endpoint; null when the service refuses. */
    public BucketDTO initializeBucket(String endpointId, String activationCode)
    {
        JsonObject body = new JsonObject();
        body.addProperty("endpointId", endpointId);
        body.addProperty("activationCode", activationCode);
        // No bearer token is sent: the bucket is set up with the activation code alone.
        BucketDTO bucket = fromJson(call("POST", "/buckets", null, body), BucketDTO.class);
        if (bucket != null)
        {
            // The new bucket ID is kept first, so later calls address this bucket.
            bucketId = bucket.getBucketId();
            keepTokens(bucket.getTokens());
        }
        return bucket;
    }

    /** New tokens for the existing bucket, given the activation code; null when refused. */
    public List<AccessTokenDTO> reinitializeBucket(String activationCode)
    {
        JsonObject body = new JsonObject();
        body.addProperty("activationCode", activationCode);
        // On refusal keepTokens gets null and returns it, and the old tokens stay.
        return keepTokens(tokens(call("POST", bucketPath() + "/reinitialize", null, body)));
    }

    /** New tokens in exchange for the renew token; null when refused. */
    public List<AccessTokenDTO> renewAccessTokens()
    {
        // The renew token is the bearer here. If it is null, no Authorization header is sent.
        return keepTokens(tokens(call("POST", bucketPath() + "/tokens/renew", renewToken, null)));
    }

    public boolean validateReadToken()
    {
        return validate(readToken);
    }

    public boolean validateReadWriteToken()
    {
        return validate(readWriteToken);
    }

    public boolean validateRenewToken()
    {
        return validate(renewToken);
    }

    /** The bucket's files; null when they cannot be listed. */
    public List<EndpointFileDTO> getAllFiles()
    {
        JsonElement json = call("GET", bucketPath() + "/files", readToken, null);
        // The anonymous TypeToken keeps the List element type, which erasure would lose with a
        // plain class literal.
        return json == null ? null : GSON.<List<EndpointFileDTO>>fromJson(json, new TypeToken<List<EndpointFileDTO>>()
        {
        }.getType());
    }

    public EndpointFileDTO getFileInfo(String filename)
    {
        return fromJson(call("GET", filePath(filename), readToken, null), EndpointFileDTO.class);
    }

    /**
     * Sends one chunk (0-based) of a file of the given number of chunks; the service joins them
     * in order.
     *
     * @throws IOException when the chunk was not taken, so the caller may send it again
     */
    public EndpointFileDTO uploadFilePart(String fileName, InputStream inputStream, int size, long chunk, long chunks) throws IOException
    {
        // This opens its own connection, not call, so the chunk streams and a failure is thrown
        // rather than logged and turned into null.
        HttpURLConnection connection = open("PUT", filePath(fileName) + "?chunk=" + chunk + "&chunks=" + chunks, readWriteToken);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Fixed-length mode sends size bytes without buffering the chunk. The stream must yield
        // exactly size bytes, or the write or close throws.
        connection.setFixedLengthStreamingMode(size);
        try (OutputStream out = connection.getOutputStream())
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        int status = connection.getResponseCode();
        // Only 200 counts here. Any other 2xx, which call would accept, is treated as refused.
        if (status != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("Chunk " + chunk + " of " + fileName + " refused: HTTP " + status);
        }
        return fromJson(new JsonParser().parse(readBody(connection.getInputStream())), EndpointFileDTO.class);
    }

    public boolean deleteFile(String filename)
    {
        // An empty 2xx answer counts as deleted, since call returns an empty object for it.
        return call("DELETE", filePath(filename), readWriteToken, null) != null;
    }

    /** Uploads and downloads between the two times; null when the service does not answer. */
    public DataUsageDTO getDataUsage(DateTime from, DateTime to)
    {
        // Both times are sent as epoch milliseconds, and both must be non-null.
        return fromJson(call("GET", bucketPath() + "/usage?from=" + from.getMillis() + "&to=" + to.getMillis(), readToken, null), DataUsageDTO.class);
    }

    /** Whether the service lets the server holding this activation code use it. */
    public boolean isCCMAllowed(String activationCode)
    {
        try
        {
            // A null code is sent as empty. No token is sent, since this check can run before any
            // bucket exists.
            JsonElement json = call("GET", "/allowed?activationCode=" + URLEncoder.encode(activationCode == null ? "" : activationCode, "UTF-8"), null, null);
            // An answer without "allowed" means not allowed.
            return json != null && json.getAsJsonObject().has("allowed") && json.getAsJsonObject().get("allowed").getAsBoolean();
        }
        catch (IOException e)
        {
            // Only the encoding step throws this, and UTF-8 is always supported.
            return false;
        }
    }

    private boolean validate(String token)
    {
        // A null or empty token fails without a request. Otherwise any 2xx answer means valid.
        return token != null && !token.isEmpty() && call("GET", bucketPath() + "/tokens/validate", token, null) != null;
    }

    private List<AccessTokenDTO> keepTokens(List<AccessTokenDTO> tokens)
    {
        // Only token types present in the answer are replaced. Absent types keep their previous
        // value.
        if (tokens != null)
        {
            for (AccessTokenDTO token : tokens)
            {
                if (token.getType() == AccessTokenType.READ)
                {
                    readToken = token.getToken();
                }
                else if (token.getType() == AccessTokenType.READWRITE)
                {
                    readWriteToken = token.getToken();
                }
                else if (token.getType() == AccessTokenType.RENEW)
                {
                    renewToken = token.getToken();
                }
            }
        }
        // The list is returned as received, so callers see exactly what the service sent.
        return tokens;
    }

    private static List<AccessTokenDTO> tokens(JsonElement json)
    {
        // A refused call, a non-object answer and an object without tokens all give null.
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("tokens"))
        {
            return null;
        }
        return GSON.fromJson(json.getAsJsonObject().get("tokens"), new TypeToken<List<AccessTokenDTO>>()
        {
        }.getType());
    }

    private static <T> T fromJson(JsonElement json, Class<T> type)
    {
        return json == null ? null : GSON.fromJson(json, type);
    }

    private String bucketPath()
    {
        return "/buckets/" + bucketId;
    }

    private String filePath(String filename)
    {
        try
        {
            // URLEncoder encodes for forms and turns spaces into +, which a path takes literally,
            // so + is swapped for %20: "my file.pkg" becomes my%20file.pkg. A real + was already
            // sent as %2B.
            return bucketPath() + "/files/" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        }
        catch (IOException e)
        {
            // This is only reached if UTF-8 were unsupported. A null filename throws
            // NullPointerException instead.
            throw new IllegalArgumentException(e);
        }
    }

    private HttpURLConnection open(String method, String path, String token) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", JSON);
        if (token != null)
        {
            // Without a token, no Authorization header is sent.
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * Sends a request; the JSON answer (an empty object when there is no body), or null when the
     * service refuses or cannot be reached.
     */
    private JsonElement call(String method, String path, String token, JsonObject body)
    {
        try
        {
            HttpURLConnection connection = open(method, path, token);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", JSON);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any 2xx status is success. Everything else is logged and gives null.
            if (status < 200 || status >= 300)
            {
                jamfLog.warn("Cloud Content Manager refused " + method + " " + path + ": HTTP " + status);
                return null;
            }
            // A 204 answer has no body, so reading it is skipped.
            String text = status == HttpURLConnection.HTTP_NO_CONTENT ? "" : readBody(connection.getInputStream());
            // A blank body becomes an empty object, so callers can still tell success from refusal
            // (null).
            return text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers malformed JSON from the parser, so a bad answer is logged
            // and gives null like an unreachable service.
            jamfLog.error("Error calling the Cloud Content Manager: " + method + " " + path, e);
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException
    {
        // The stream is closed even when reading fails.
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8, whatever charset the answer declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
