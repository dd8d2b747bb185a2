/*
 * Stand-in for the roster service of Apple School Manager, which is an outside server and not
 * rebuilt here. A small local HTTP server: GET <base>/persons, /courses, /locations and /classes
 * answer the records a test set, as JSON pages {"<list>": [...], "cursor": "...",
 * "more_to_follow": true|false} of pageSize records, the next page asked for with ?cursor=. A
 * request without the session token in X-ADM-Auth-Session is refused (401); a list set to fail
 * answers the given status. The ASM_API_URL knob (com.pelreren.jss.edu.asm.serviceUrl) points the
 * server at getBaseUrl().
 */
package stubs.asm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.HttpStandIn;

public class RosterServiceStandIn extends HttpStandIn<RosterServiceStandIn> implements HttpHandler
{
    private final String sessionToken;
    private final Map<String, List<Map<String, Object>>> lists = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
    private volatile int pageSize = 2;

    /** Listens on the port (a free one for 0) and accepts only the session token. */
    public RosterServiceStandIn(int port, String sessionToken) throws IOException
    {
        super(port);
        this.sessionToken = sessionToken;
        server.createContext("/roster/", this);
    }

    public String getBaseUrl()
    {
        return url("/roster/");
    }

    /** The records a list answers, each a map of its JSON fields. */
    public void setList(String list, List<Map<String, Object>> records)
    {
        lists.put(list, new ArrayList<Map<String, Object>>(records));
        failures.remove(list);
    }

    /** Makes the list answer the HTTP status instead of records. */
    public void failList(String list, int status)
    {
        failures.put(list, status);
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    /** A record of the given field names and values, in pairs. */
    public static Map<String, Object> record(Object... namesAndValues)
    {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        {
            record.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String list = exchange.getRequestURI().getPath().substring("/roster/".length());
        Integer failure = failures.get(list);
        if (!sessionToken.equals(exchange.getRequestHeaders().getFirst("X-ADM-Auth-Session")))
        {
            answer(exchange, 401, "{}");
        }
        else if (failure != null)
        {
            answer(exchange, failure, "{}");
        }
        else if (!lists.containsKey(list))
        {
            answer(exchange, 404, "{}");
        }
        else
        {
            List<Map<String, Object>> records = lists.get(list);
            String query = exchange.getRequestURI().getQuery();
            int from = query != null && query.startsWith("cursor=") ? Integer.parseInt(query.substring("cursor=".length())) : 0;
            int to = Math.min(records.size(), from + pageSize);
            Map<String, Object> page = new HashMap<String, Object>();
            page.put(list, records.subList(from, to));
            page.put("cursor", String.valueOf(to));
            page.put("more_to_follow", to < records.size());
            answer(exchange, 200, new Gson().toJson(page));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
