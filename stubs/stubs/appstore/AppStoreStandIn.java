/*
 * Stand-in for the App Store's search service (search and lookup by ID), an outside server that
 * is not rebuilt here. A small local HTTP server that the store_url of itunes_store_settings
 * points at: it finds the apps a test adds, by a term in their name and by the entity (software,
 * iPadSoftware, macSoftware), and answers as the store's search service does (resultCount,
 * results with trackId, trackName, bundleId, version, sellerName, trackViewUrl, price).
 */
package stubs.appstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.HttpStandIn;

public class AppStoreStandIn extends HttpStandIn<AppStoreStandIn>
{
    private final List<JsonObject> apps = new CopyOnWriteArrayList<JsonObject>();

    /** Listens on the port, or on a free one for 0 (see getUrl). */
    public AppStoreStandIn(int port) throws IOException
    {
        super(port);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
    }

    /** The URL to store as store_url. */
    public String getUrl()
    {
        return url("/");
    }

    /** An app the store finds; entity is software (iPhone), iPadSoftware or macSoftware. */
    public void addApp(String entity, long trackId, String name, String seller, String bundleId, String version)
    {
        JsonObject app = new JsonObject();
        app.addProperty("entity", entity);
        app.addProperty("kind", "macSoftware".equals(entity) ? "mac-software" : "software");
        app.addProperty("trackId", trackId);
        app.addProperty("trackName", name);
        app.addProperty("sellerName", seller);
        app.addProperty("bundleId", bundleId);
        app.addProperty("version", version);
        app.addProperty("trackViewUrl", getUrl() + "app/id" + trackId);
        app.addProperty("description", name + " by " + seller);
        app.addProperty("price", 0.0);
        apps.add(app);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonArray results = new JsonArray();
        for (JsonObject app : apps)
        {
            boolean found;
            if (path.endsWith("/lookup"))
            {
                found = app.get("trackId").getAsString().equals(query.get("id"));
            }
            else
            {
                String term = query.containsKey("term") ? query.get("term").toLowerCase() : "";
                found = app.get("entity").getAsString().equals(query.get("entity")) && !term.isEmpty()
                    && app.get("trackName").getAsString().toLowerCase().contains(term);
            }
            if (found)
            {
                JsonObject result = app.deepCopy();
                result.remove("entity");
                results.add(result);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCount", results.size());
        reply.add("results", results);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/javascript; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
