/*
 * Each search or lookup builds a path with URL-encoded parameters. query then reads the store
 * address from the database on every call, sends the request and turns each entry of the JSON
 * results array into an AppStoreSearchResult. Connection and parsing failures inside query are
 * logged and give an empty list. No state is kept between calls.
 */
package com.pelreren.jss.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.store.StoreSearchEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Searches the App Store and looks apps up by ID through the store's search service. The
 * service's address is the store_url of itunes_store_settings, or the public store when none is
 * set.
 */
public class ITunesStoreUtils
{
    private static final Logger jamfLog = Logger.getLogger(ITunesStoreUtils.class);
    private static final String DEFAULT_STORE_URL = "https://itunes.apple.com/";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int SEARCH_LIMIT = 50;

    private ITunesStoreUtils()
    {
    }

    public static List<AppStoreSearchResult> performMacAppSearch(String country, String term)
    {
        return search(country, term, StoreSearchEntity.MacApp);
    }

    public static List<AppStoreSearchResult> performiPhoneAppSearch(String country, String term)
    {
        return search(country, term, StoreSearchEntity.iPhoneApp);
    }

    public static List<AppStoreSearchResult> performiPadAppSearch(String country, String term)
    {
        return search(country, term, StoreSearchEntity.iPadApp);
    }

    /** The app with the App Store ID in the country's store, or null when there is none. */
    public static AppStoreSearchResult lookup(String country, String adamId)
    {
        // Only the first entry is used. An unknown ID gives an empty results array and so null,
        // and so does a failed request.
        List<AppStoreSearchResult> results = query("lookup?id=" + encode(adamId) + "&country=" + encode(countryOrDefault(country)));
        return results.isEmpty() ? null : results.get(0);
    }

    /** The apps the search finds, in the store's order; an empty list when it fails. */
    private static List<AppStoreSearchResult> search(String country, String term, StoreSearchEntity entity)
    {
        // A blank term returns a new empty list without touching the store or the database.
        if (term == null || term.trim().isEmpty())
        {
            return new ArrayList<AppStoreSearchResult>();
        }
        // For example, term "note pad" with a null country gives
        // search?term=note+pad&country=US&entity=…&limit=50; the entity value comes from
        // StoreSearchEntity.
        return query("search?term=" + encode(term.trim()) + "&country=" + encode(countryOrDefault(country)) + "&entity=" + entity.getEntity() + "&limit=" + SEARCH_LIMIT);
    }

    private static String countryOrDefault(String country)
    {
        // A null or blank country falls back to US; any other value is trimmed but not checked.
        return country == null || country.trim().isEmpty() ? "US" : country.trim();
    }

    private static String encode(String value)
    {
        try
        {
            // Null becomes an empty parameter. UnsupportedEncodingException, an IOException, must
            // be caught even though every JVM supports UTF-8.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String getStoreURL()
    {
        String url = DataSource.runSelect("SELECT store_url FROM itunes_store_settings", jamfLog, new RsFunction<String>()
        {
            @Override
            public String apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read; no row, or a null rs, gives null and so the default
                // address.
                return rs != null && rs.next() ? rs.getString("store_url") : null;
            }
        });
        if (url == null || url.trim().isEmpty())
        {
            return DEFAULT_STORE_URL;
        }
        // A trailing slash is added so the path can be appended directly: a stored "host/itunes"
        // becomes "host/itunes/".
        return url.endsWith("/") ? url : url + "/";
    }

    private static List<AppStoreSearchResult> query(String pathAndQuery)
    {
        List<AppStoreSearchResult> results = new ArrayList<AppStoreSearchResult>();
        // getStoreURL runs before the try, so an exception from the database read is not caught
        // here.
        String address = getStoreURL() + pathAndQuery;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connect and read each time out after 30 seconds; without these a stalled store could
            // block the calling thread.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream())
            {
                // A reply that is not a JSON object makes getAsJsonObject throw
                // IllegalStateException, which is caught below as a RuntimeException.
                JsonObject answer = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray found = answer.getAsJsonArray("results");
                // A missing results member gives null, and so an empty list rather than an
                // exception.
                for (int i = 0; found != null && i < found.size(); i++)
                {
                    results.add(toResult(found.get(i).getAsJsonObject()));
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // HTTP error statuses come out of getInputStream as IOException and also end here.
            jamfLog.error("App Store request failed: " + address, e);
        }
        return results;
    }

    private static AppStoreSearchResult toResult(JsonObject o)
    {
        // The seller name is used first; when it is absent or empty, the artist name takes its
        // place.
        String seller = string(o, "sellerName");
        // The last argument is true only when price is present and exactly 0; no price gives
        // false.
        return new AppStoreSearchResult(string(o, "trackId"), string(o, "trackName"), seller.isEmpty() ? string(o, "artistName") : seller, string(o, "bundleId"),
            string(o, "version"), string(o, "trackViewUrl"), string(o, "description"), o.has("price") && o.get("price").getAsDouble() == 0);
    }

    private static String string(JsonObject o, String member)
    {
        JsonElement e = o.get(member);
        // Missing members and JSON null both read as ""; numbers such as trackId come back as text
        // through getAsString.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
