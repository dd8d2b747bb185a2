/*
 * Matches each API request path against a static route list that the class's static block fills
 * when the class loads. Routes are tried in the order they were registered, and the first one that
 * matches wins. Matching writes template variables straight into the Restlet request's attributes,
 * which the resource later reads as its URI variables. Once the route's verifier accepts the
 * caller, a new resource is built for the request, initialised and asked to handle it. Its entity
 * is sent only when no error status was set.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.computer.ComputerManagementResource;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionResource;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettingsResource;
import com.pelreren.jss.objects.macapp.MacAppResource;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppResource;
import com.pelreren.jss.objects.webhook.WebhookResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.servlet.ServletAdapter;
import org.restlet.representation.Representation;
import org.restlet.security.Verifier;

/**
 * The REST API at /JSSResource/*: picks the resource whose URI template matches the path (below
 * /JSSResource), checks the caller's basic auth with the route's verifier (401 when it is not
 * valid), and lets a new resource answer the request with the template's variables, still
 * URL-encoded, as its URI variables.
 */
public class APIRouter extends HttpServlet
{
    private static final Logger jamfLog = Logger.getLogger(APIRouter.class);

    /**
     * Order matters: service stops at the first route that matches.
     */
    private static final List<Route> ROUTES = new ArrayList<Route>();

    /*
     * The resources of the API. attachObject gives a type its list and its id and name paths;
     * attach adds one URI template ("{variable}" segments), with JSSVerifier or another verifier.
     */
    static
    {
        attachObject("/webhooks", WebhookResource.class);
        attachObject("/diskencryptionconfigurations", DiskEncryptionResource.class);
        attachObject("/healthcarelistener", HclSettingsResource.class);
        attachObject("/macapplications", MacAppResource.class);
        attach("/macapplications/id/{id}/subset/{subset}", MacAppResource.class, new JSSVerifier());
        attach("/macapplications/name/{name}/subset/{subset}", MacAppResource.class, new JSSVerifier());
        attachObject("/mobiledeviceapplications", MobileDeviceAppResource.class);
        attach("/mobiledeviceapplications/id/{id}/subset/{subset}", MobileDeviceAppResource.class, new JSSVerifier());
        attach("/mobiledeviceapplications/name/{name}/subset/{subset}", MobileDeviceAppResource.class, new JSSVerifier());
        attach("/mobiledeviceapplications/bundleid/{bundleid}", MobileDeviceAppResource.class, new JSSVerifier());
        attach("/mobiledeviceapplications/bundleid/{bundleid}/version/{version}", MobileDeviceAppResource.class, new JSSVerifier());
        // Twenty-five routes: each of five keys combined with each of five tails. For example, the
        // key serialnumber with the tail /subset/{subset} gives
        // /computermanagement/serialnumber/{serialnumber}/subset/{subset}.
        for (String key : new String[] {"id", "name", "udid", "serialnumber", "macaddress"})
        {
            for (String tail : new String[] {"", "/subset/{subset}", "/username/{username}", "/username/{username}/subset/{subset}", "/patchfilter/{filter}"})
            {
                attach("/computermanagement/" + key + "/{" + key + "}" + tail, ComputerManagementResource.class, new JSSVerifier());
            }
        }
    }

    private static class Route
    {
        private final String[] segments;
        private final Class<? extends APIResource<?>> resource;
        private final Verifier verifier;

        Route(String template, Class<? extends APIResource<?>> resource, Verifier verifier)
        {
            // Drops the leading slash before splitting, so "/webhooks/id/{id}" becomes [webhooks,
            // id, {id}], the same shape as the trimmed request path.
            this.segments = template.substring(1).split("/");
            this.resource = resource;
            this.verifier = verifier;
        }

        /** Puts the template's variables into the map and says whether the path matches. */
        boolean matches(String[] path, Map<String, Object> variables)
        {
            // Only equal segment counts can match, so the template /webhooks never matches the
            // path /webhooks/id/5.
            if (path.length != segments.length)
            {
                return false;
            }
            for (int i = 0; i < path.length; i++)
            {
                // A "{name}" segment accepts any value and stores it under that name.
                if (segments[i].startsWith("{") && segments[i].endsWith("}"))
                {
                    variables.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                }
                else if (!segments[i].equals(path[i]))
                {
                    // Empties the whole attribute map, including variables stored for earlier
                    // segments, so a failed route leaves nothing behind for the next route tried.
                    variables.clear();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Three routes per type: the list, /id/{id} and /name/{name}, each with its own JSSVerifier.
     */
    public static void attachObject(String path, Class<? extends APIResource<?>> resource)
    {
        attach(path, resource, new JSSVerifier());
        attach(path + "/id/{id}", resource, new JSSVerifier());
        attach(path + "/name/{name}", resource, new JSSVerifier());
    }

    public static void attach(String template, Class<? extends APIResource<?>> resource, Verifier verifier)
    {
        ROUTES.add(new Route(template, resource, verifier));
    }

    /**
     * One adapter for every request this servlet serves; it turns the servlet request into a
     * Restlet request and later commits the Restlet response.
     */
    private final ServletAdapter adapter = new ServletAdapter("Restful JSS Access -- Please supply your credentials");

    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException
    {
        Request request = adapter.toRequest(servletRequest);
        Response response = new Response();
        // Strips the context and servlet paths. For example, the URI
        // /app/JSSResource/webhooks/id/5 with context /app and servlet path /JSSResource gives
        // /webhooks/id/5.
        String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length() + servletRequest.getServletPath().length());
        // Trims outer slashes and collapses repeated ones, so /webhooks//id/5/ gives [webhooks,
        // id, 5]. An empty path gives one empty segment, which no template matches, so it is
        // answered 404.
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
        Route route = null;
        for (Route r : ROUTES)
        {
            // The request's own attributes are passed in, so the winning route's variables stay
            // there for the resource.
            if (r.matches(segments, request.getAttributes()))
            {
                route = r;
                break;
            }
        }
        if (route == null)
        {
            response.setStatus(new Status(Status.CLIENT_ERROR_NOT_FOUND, "No API resource at " + path));
        }
        else if (route.verifier.verify(request, response) != Verifier.RESULT_VALID)
        {
            // Any verifier result other than valid, including missing credentials, is answered 401
            // and no resource is created.
            response.setStatus(new Status(Status.CLIENT_ERROR_UNAUTHORIZED, "The authentication provided is invalid"));
        }
        else
        {
            answer(route, request, response);
        }
        // Reached on every branch, so a status set here or by the resource always reaches the
        // client.
        adapter.commit(response, servletResponse);
    }

    private static void answer(Route route, Request request, Response response)
    {
        try
        {
            // A new instance per request, so fields such as user, crudObject and subset are never
            // shared between requests. Each resource class needs an accessible no-argument
            // constructor.
            APIResource<?> resource = route.resource.newInstance();
            resource.init(request, response);
            Representation entity = resource.handle();
            // When the resource set an error status, its entity is dropped, so the answer carries
            // only the status and its message.
            if (entity != null && !response.getStatus().isError())
            {
                response.setEntity(entity);
            }
        }
        catch (Exception | LinkageError e)
        {
            // LinkageError is caught as well, so a resource class that fails to load or initialise
            // gives a 500 instead of escaping the servlet.
            jamfLog.error("Unable to make " + route.resource.getSimpleName() + " for an API request", e);
            response.setStatus(new Status(Status.SERVER_ERROR_INTERNAL, "The server could not answer the request"));
        }
    }
}
