/*
 * Stand-in for Apple's VPP (Volume Purchase Program) web service, an outside server that is not
 * rebuilt here. A small local HTTP server: its service directory (GET /VPPServiceConfigSrv, which
 * the VPP_Service_URL_Override knob points at) names its own services, and each service answers
 * from the state a test sets (users, licences, assets, store metadata). It answers unpaid: it
 * holds no licences or assets unless a test adds them. A test can make the next requests answer
 * 503 Service Unavailable with a Retry-After header.
 */
package stubs.vpp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.HttpStandIn;

/**
 * Serves a service directory and JSON services from in-memory users, licences, assets and
 * metadata, always with HTTP 200 and a status of 0 or -1 in the body. answer counts each request
 * by its path and answers 503 while the unavailable counter is above zero. Otherwise it answers
 * the directory and content lookup without a token check, and sends every other path to serve only
 * when the posted sToken equals the set token. The add methods and serve are synchronized, so the
 * user, licence and asset lists are changed only under the instance lock. Asset counts are worked
 * out on each request from the licences whose adamId and pricingParam match the asset.
 */
public class VppServiceStandIn extends HttpStandIn<VppServiceStandIn>
{
    private static final String[][] SERVICES = { { "getUsersSrvUrl", "getUsersSrv" }, { "getLicensesSrvUrl", "getLicensesSrv" }, { "getUserSrvUrl", "getUserSrv" },
        { "registerUserSrvUrl", "registerUserSrv" }, { "retireUserSrvUrl", "retireUserSrv" }, { "clientConfigSrvUrl", "clientConfigSrv" },
        { "getAssetsSrvUrl", "getAssetsSrv" }, { "manageVPPLicensesByAdamIdSrv", "manageVPPLicensesByAdamIdSrv" },
        { "disassociateLicenseSrvUrl", "disassociateLicenseSrv" }, { "contentMetadataLookupUrl", "contentMetadataLookup" } };

    private final Gson gson = new Gson();
    private volatile String token = "";
    private volatile String clientContext = "";
    private final List<JsonObject> users = new ArrayList<JsonObject>();
    private final List<JsonObject> licenses = new ArrayList<JsonObject>();
    private final List<JsonObject> assets = new ArrayList<JsonObject>();
    private final Map<String, JsonObject> metadata = new ConcurrentHashMap<String, JsonObject>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    private final AtomicInteger unavailable = new AtomicInteger();
    private volatile int retryAfterSeconds = 1;
    private long nextUserId = 100000;

    /** Listens on the port, or on a free one for 0. */
    public VppServiceStandIn(int port) throws IOException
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

    /** The URL of the service directory, for VPP_Service_URL_Override. */
    public String getDirectoryUrl()
    {
        return url("/VPPServiceConfigSrv");
    }

    /** The service token requests must carry. */
    public void setToken(String token)
    {
        this.token = token;
    }

    /** The next count requests are answered 503 with Retry-After: seconds. */
    public void answerUnavailable(int count, int seconds)
    {
        retryAfterSeconds = seconds;
        unavailable.set(count);
    }

    /** How many requests a service (its path, e.g. getUsersSrv) answered. */
    public int getRequestCount(String service)
    {
        AtomicInteger count = requests.get(service);
        return count == null ? 0 : count.get();
    }

    public synchronized void addUser(long userId, String clientUserIdStr, String email, String status, String itsIdHash)
    {
        JsonObject u = new JsonObject();
        u.addProperty("userId", userId);
        u.addProperty("clientUserIdStr", clientUserIdStr);
        u.addProperty("email", email);
        u.addProperty("status", status);
        u.addProperty("itsIdHash", itsIdHash);
        u.addProperty("inviteUrl", url("/invite/" + clientUserIdStr));
        users.add(u);
    }

    /** A licence of the app; assigned to the user (Apple user ID) or device (serial) when given. */
    public synchronized void addLicense(long licenseId, long adamId, String pricingParam, long userId, String serialNumber)
    {
        JsonObject l = new JsonObject();
        l.addProperty("licenseId", licenseId);
        l.addProperty("adamId", adamId);
        l.addProperty("pricingParam", pricingParam);
        l.addProperty("productTypeId", 8);
        l.addProperty("productTypeName", "Application");
        l.addProperty("isIrrevocable", false);
        if (userId != -1)
        {
            l.addProperty("userId", userId);
        }
        if (serialNumber != null && !serialNumber.isEmpty())
        {
            l.addProperty("serialNumber", serialNumber);
        }
        l.addProperty("status", userId != -1 || (serialNumber != null && !serialNumber.isEmpty()) ? "Associated" : "Available");
        licenses.add(l);
    }

    /** An app the account holds licences of; its counts come from its licences. */
    public synchronized void addAsset(String adamIdStr, String pricingParam, boolean deviceAssignable)
    {
        JsonObject a = new JsonObject();
        a.addProperty("adamIdStr", adamIdStr);
        a.addProperty("pricingParam", pricingParam);
        a.addProperty("productTypeId", 8);
        a.addProperty("productTypeName", "Application");
        a.addProperty("isIrrevocable", false);
        a.addProperty("deviceAssignable", deviceAssignable);
        assets.add(a);
    }

    /** What the content lookup names an app. */
    public void setMetadata(String adamId, String name, String seller, String bundleId, String version)
    {
        JsonObject m = new JsonObject();
        m.addProperty("id", adamId);
        m.addProperty("name", name);
        m.addProperty("artistName", seller);
        m.addProperty("bundleId", bundleId);
        m.addProperty("url", url("/app/id" + adamId));
        m.addProperty("kind", "iosSoftware");
        JsonObject offer = new JsonObject();
        JsonObject v = new JsonObject();
        v.addProperty("display", version);
        offer.add("version", v);
        offer.addProperty("price", 0);
        JsonArray offers = new JsonArray();
        offers.add(offer);
        m.add("offers", offers);
        metadata.put(adamId, m);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.putIfAbsent(path, new AtomicInteger());
        requests.get(path).incrementAndGet();
        if (unavailable.get() > 0 && unavailable.getAndDecrement() > 0)
        {
            exchange.getResponseHeaders().add("Retry-After", Integer.toString(retryAfterSeconds));
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        JsonObject reply;
        if ("VPPServiceConfigSrv".equals(path))
        {
            reply = directory();
        }
        else if ("contentMetadataLookup".equals(path))
        {
            reply = lookup(exchange.getRequestURI().getQuery());
        }
        else
        {
            JsonObject req = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply = token.equals(string(req, "sToken")) ? serve(path, req) : error(9622, "Invalid authentication token");
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject directory()
    {
        JsonObject d = new JsonObject();
        for (String[] s : SERVICES)
        {
            d.addProperty(s[0], url("/" + s[1]));
        }
        d.addProperty("maxBatchAssociateLicenseCount", 100);
        d.addProperty("maxBatchDisassociateLicenseCount", 100);
        return d;
    }

    private JsonObject lookup(String query)
    {
        JsonObject results = new JsonObject();
        for (String param : query == null ? new String[0] : query.split("&"))
        {
            if (param.startsWith("id=") && metadata.containsKey(param.substring(3)))
            {
                results.add(param.substring(3), metadata.get(param.substring(3)));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return reply;
    }

    private synchronized JsonObject serve(String service, JsonObject req)
    {
        JsonObject reply = ok();
        if ("getUsersSrv".equals(service))
        {
            // A sinceModifiedToken sent in the request is ignored here, so every user comes back
            // each time, where Apple's service returns only records changed since that token.
            reply.add("users", gson.toJsonTree(users));
            reply.addProperty("sinceModifiedToken", "users-" + System.currentTimeMillis());
        }
        else if ("getLicensesSrv".equals(service))
        {
            JsonArray found = new JsonArray();
            for (JsonObject l : licenses)
            {
                boolean appMatches = !req.has("adamId") || req.get("adamId").getAsLong() == l.get("adamId").getAsLong();
                boolean assignedMatches = !req.has("assignedOnly") || !req.get("assignedOnly").getAsBoolean() || "Associated".equals(string(l, "status"));
                if (appMatches && assignedMatches)
                {
                    found.add(l);
                }
            }
            reply.add("licenses", found);
            reply.addProperty("sinceModifiedToken", "licenses-" + System.currentTimeMillis());
        }
        else if ("getUserSrv".equals(service))
        {
            JsonObject u = findUser(req);
            if (u == null)
            {
                return error(9609, "User not found");
            }
            JsonObject withLicenses = u.deepCopy();
            JsonArray held = new JsonArray();
            for (JsonObject l : licenses)
            {
                if (l.has("userId") && l.get("userId").getAsLong() == u.get("userId").getAsLong())
                {
                    held.add(l);
                }
            }
            withLicenses.add("licenses", held);
            reply.add("user", withLicenses);
        }
        else if ("registerUserSrv".equals(service))
        {
            addUser(nextUserId++, string(req, "clientUserIdStr"), string(req, "email"), "Registered", "");
            reply.add("user", users.get(users.size() - 1));
        }
        else if ("retireUserSrv".equals(service))
        {
            JsonObject u = findUser(req);
            if (u == null)
            {
                return error(9609, "User not found");
            }
            u.addProperty("status", "Retired");
        }
        else if ("clientConfigSrv".equals(service))
        {
            if (req.has("clientContext"))
            {
                clientContext = string(req, "clientContext");
            }
            reply.addProperty("clientContext", clientContext);
        }
        else if ("getAssetsSrv".equals(service))
        {
            reply.add("assets", assetsWithCounts());
        }
        else if ("disassociateLicenseSrv".equals(service) && findLicense(req) != null)
        {
            JsonObject l = findLicense(req);
            l.remove("userId");
            l.remove("serialNumber");
            l.addProperty("status", "Available");
            reply.add("license", l);
        }
        else
        {
            // Any other path gets error 9602 in this stub, where Apple's service would associate
            // or disassociate licences. This includes manageVPPLicensesByAdamIdSrv, which the
            // directory lists. It also covers disassociateLicenseSrv with an unknown licenceId.
            return error(9602, "Invalid argument");
        }
        return reply;
    }

    private JsonArray assetsWithCounts()
    {
        JsonArray found = new JsonArray();
        for (JsonObject a : assets)
        {
            int total = 0;
            int assigned = 0;
            for (JsonObject l : licenses)
            {
                if (string(a, "adamIdStr").equals(l.get("adamId").getAsString()) && string(a, "pricingParam").equals(string(l, "pricingParam")))
                {
                    total++;
                    assigned += "Associated".equals(string(l, "status")) ? 1 : 0;
                }
            }
            JsonObject counted = a.deepCopy();
            counted.addProperty("totalCount", total);
            counted.addProperty("assignedCount", assigned);
            counted.addProperty("availableCount", total - assigned);
            found.add(counted);
        }
        return found;
    }

    private JsonObject findLicense(JsonObject req)
    {
        for (JsonObject l : licenses)
        {
            if (string(req, "licenseId").equals(string(l, "licenseId")))
            {
                return l;
            }
        }
        return null;
    }

    private JsonObject findUser(JsonObject req)
    {
        for (JsonObject u : users)
        {
            if ((req.has("userId") && req.get("userId").getAsString().equals(u.get("userId").getAsString()))
                || (req.has("clientUserIdStr") && string(req, "clientUserIdStr").equals(string(u, "clientUserIdStr"))))
            {
                return u;
            }
        }
        return null;
    }

    private static JsonObject ok()
    {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        return o;
    }

    private static JsonObject error(int number, String message)
    {
        JsonObject o = new JsonObject();
        o.addProperty("status", -1);
        o.addProperty("errorNumber", number);
        o.addProperty("errorMessage", message);
        return o;
    }

    private static String string(JsonObject o, String member)
    {
        JsonElement e = o.get(member);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
