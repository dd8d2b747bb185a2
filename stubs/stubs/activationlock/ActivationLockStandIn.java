/*
 * Stand-in for Apple's Activation Lock service, an outside server that is not rebuilt here. A small
 * local HTTP server taking the JSON post of com.pelreren.jss.activationlock.ActivationLockService
 * (serialNumber, imei, escrowKey) at getUrl() (the knob
 * com.pelreren.jss.activationlock.ActivationLock_Service_URL): it clears the lock of a device
 * locked here when the escrow key (bypass code) is the one the device was locked with (200), and
 * refuses a wrong key (403) or a device it holds no lock for (404). It starts with no locked devices.
 */
package stubs.activationlock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.HttpStandIn;

public class ActivationLockStandIn extends HttpStandIn<ActivationLockStandIn>
{
    private final Map<String, String> locks = new ConcurrentHashMap<>();

    /** Listens on the port, or on a free one for 0. */
    public ActivationLockStandIn(int port) throws IOException
    {
        super(port);
        server.createContext("/activationlock", this::handle);
    }

    public String getUrl()
    {
        return url("/activationlock");
    }

    /** Locks the device; the escrow key clears it. */
    public void lock(String serialNumber, String escrowKey)
    {
        locks.put(serialNumber, escrowKey);
    }

    public boolean isLocked(String serialNumber)
    {
        return locks.containsKey(serialNumber);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        JsonObject req = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String serial = req.has("serialNumber") ? req.get("serialNumber").getAsString() : "";
        String key = locks.get(serial);
        JsonObject reply = new JsonObject();
        reply.addProperty("serialNumber", serial);
        int status;
        if (key == null)
        {
            status = 404;
            reply.addProperty("message", "The device is not Activation Locked");
        }
        else if (!req.has("escrowKey") || !key.equals(req.get("escrowKey").getAsString()))
        {
            status = 403;
            reply.addProperty("message", "The escrow key is not valid for this device");
        }
        else
        {
            status = 200;
            locks.remove(serial);
            reply.addProperty("message", "Activation Lock cleared");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
