/*
 * Stand-in for the PatchNation patch feed, the outside service that publishes software titles and
 * their patches, which is not rebuilt here. It serves the JSON API PatchNationService reads on a
 * local port over plain HTTP (the knob JAMF_NATION_PATCH_API_URL_OVERRIDE points at getUrl()):
 * GET /v1/software/ID,ID lists the summaries of the known titles among those ids, GET /v1/patch/ID
 * gives a title's full definition as it was put.
 */
package stubs.patch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.HttpStandIn;

public class PatchFeedStandIn extends HttpStandIn<PatchFeedStandIn>
{
    private final Map<String, JsonObject> titles = new ConcurrentHashMap<>();

    /** Listens on the port, or on a free one for 0. */
    public PatchFeedStandIn(int port) throws IOException
    {
        super(port);
        server.createContext("/v1", this::handle);
    }

    /** The base URL of the feed API. */
    public String getUrl()
    {
        return url("/v1");
    }

    /**
     * Publishes (or replaces) a title's definition: {"software": {"summary": {"id", "name",
     * "publisher", "currentVersion", "lastModified"}, "patches": [...]}, "extensionAttributes": [...],
     * "requirements": [...]}.
     */
    public void putTitle(String definitionJson)
    {
        JsonObject definition = new JsonParser().parse(definitionJson).getAsJsonObject();
        titles.put(definition.getAsJsonObject("software").getAsJsonObject("summary").get("id").getAsString(), definition);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String[] path = ex.getRequestURI().getRawPath().split("/");
        String body = null;
        if (path.length == 4 && path[2].equals("software"))
        {
            JsonArray list = new JsonArray();
            for (String id : URLDecoder.decode(path[3], "UTF-8").split(","))
            {
                if (titles.containsKey(id))
                {
                    list.add(titles.get(id).getAsJsonObject("software").getAsJsonObject("summary"));
                }
            }
            body = list.toString();
        }
        else if (path.length == 4 && path[2].equals("patch") && titles.containsKey(path[3]))
        {
            body = titles.get(path[3]).toString();
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
