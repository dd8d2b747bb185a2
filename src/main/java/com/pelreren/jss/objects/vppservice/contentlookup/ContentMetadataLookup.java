/*
 * Builds the lookup URL from the directory's service address and the encoded Adam ID, sends the
 * request with the account's token as a cookie, and maps the entry for that ID under results to an
 * AppStoreSearchResult. Any failure is logged and yields null: no URL in the directory, a network
 * error, or JSON that is not as expected. A missing entry also yields null.
 */
package com.pelreren.jss.objects.vppservice.contentlookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServicesDirectory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Looks up what the store says about an app or book of a VPP account (its name, seller, bundle ID
 * and version) through the content metadata service the VPP service directory names; the
 * account's service token is sent as the itvt cookie.
 */
public class ContentMetadataLookup
{
    private static final Logger jamfLog = Logger.getLogger(ContentMetadataLookup.class);
    /**
     * Used for both connecting and reading, so each phase may wait up to 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private ContentMetadataLookup()
    {
    }

    /** The item with the Adam ID, or null when it cannot be looked up. */
    public static AppStoreSearchResult lookup(String adamId, VPPAdminAccount account)
    {
        if (account == null || adamId == null)
        {
            return null;
        }
        try
        {
            // getServiceUrl throws when the directory has no URL for the service, and the catch
            // below turns that into null.
            String address = VppServicesDirectory.getServiceUrl(VppServiceConnection.VppServices.ContentMetadataLookup)
                + "?version=2&p=mdm-lockup&caller=MDM&platform=volumestore&cc=us&l=en&id=" + URLEncoder.encode(adamId, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Cookie", "itvt=" + account.getServiceToken());
            try (InputStream in = connection.getInputStream())
            {
                // getAsJsonObject throws when the body or results is not an object, which ends in
                // the catch. A missing results member gives null instead.
                JsonObject results = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("results");
                // Entries are keyed by the adamId string exactly as passed in.
                JsonObject item = results == null ? null : results.getAsJsonObject(adamId);
                return item == null ? null : toResult(adamId, item);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to look up content " + adamId, e);
            return null;
        }
    }

    private static AppStoreSearchResult toResult(String adamId, JsonObject item)
    {
        String version = "";
        boolean free = false;
        JsonArray offers = item.getAsJsonArray("offers");
        if (offers != null && offers.size() > 0)
        {
            // Only the first offer is read, for its version display string and its price.
            JsonObject offer = offers.get(0).getAsJsonObject();
            JsonObject v = offer.getAsJsonObject("version");
            version = v == null ? "" : string(v, "display");
            // A missing price counts as not free, and a price of 0 or 0.0 counts as free.
            free = offer.has("price") && offer.get("price").getAsDouble() == 0;
        }
        // string() turns a missing name, artist, bundle ID or URL into an empty string.
        return new AppStoreSearchResult(adamId, string(item, "name"), string(item, "artistName"), string(item, "bundleId"), version, string(item, "url"), "", free);
    }

    private static String string(JsonObject o, String member)
    {
        JsonElement e = o.get(member);
        // Absent members and JSON null both become "". An object member makes getAsString throw,
        // and lookup's catch turns that into null.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
