/*
 * Stand-in for Apple's GSX warranty service, an outside server that is not rebuilt here. A small
 * local HTTP server answering the JSON posts com.pelreren.jss.gsxws.GSXService makes under its
 * base URL (the knob com.pelreren.jss.gsxws.GSX_Service_URL points at getUrl()): /authenticate
 * opens a session for an account added here (401 for any other), /warranty answers the warranty
 * set for a serial number (401 without an open session, 404 for an unknown serial), /logout ends
 * the session. It starts with no accounts and no warranties.
 */
package stubs.gsx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.HttpStandIn;

public class GsxServiceStandIn extends HttpStandIn<GsxServiceStandIn>
{
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> warranties = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Listens on the port, or on a free one for 0. */
    public GsxServiceStandIn(int port) throws IOException
    {
        super(port);
        server.createContext("/gsx/", this::handle);
    }

    /** The base URL, for com.pelreren.jss.gsxws.GSX_Service_URL. */
    public String getUrl()
    {
        return url("/gsx");
    }

    /** An account that may log in. */
    public void addAccount(String userId, String password, String serviceAccountNo)
    {
        accounts.put(userId + "\n" + serviceAccountNo, password);
    }

    /** The warranty of a device; dates are MM/dd/yy. */
    public void setWarranty(String serialNumber, String warrantyReferenceNo, String estimatedPurchaseDate, String coverageEndDate, String contractCoverageEndDate)
    {
        JsonObject w = new JsonObject();
        w.addProperty("serialNumber", serialNumber);
        w.addProperty("warrantyReferenceNo", warrantyReferenceNo);
        w.addProperty("estimatedPurchaseDate", estimatedPurchaseDate);
        w.addProperty("coverageEndDate", coverageEndDate);
        w.addProperty("contractCoverageEndDate", contractCoverageEndDate);
        warranties.put(serialNumber, w);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String operation = ex.getRequestURI().getPath().substring("/gsx/".length());
        JsonObject req = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        int status = 200;
        if (operation.equals("authenticate"))
        {
            String password = accounts.get(string(req, "userId") + "\n" + string(req, "serviceAccountNo"));
            if (password != null && password.equals(string(req, "password")))
            {
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, string(req, "userId"));
                reply.addProperty("sessionId", sessionId);
            }
            else
            {
                status = 401;
            }
        }
        else if (!sessions.containsKey(string(req, "sessionId")))
        {
            status = 401;
        }
        else if (operation.equals("warranty"))
        {
            JsonObject w = warranties.get(string(req, "serialNumber"));
            status = w == null ? 404 : 200;
            reply = w == null ? reply : w;
        }
        else if (operation.equals("logout"))
        {
            sessions.remove(string(req, "sessionId"));
        }
        else
        {
            status = 404;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String string(JsonObject o, String member)
    {
        return o.has(member) && !o.get(member).isJsonNull() ? o.get(member).getAsString() : "";
    }
}
