/*
 * Fetches each roster list as a chain of page tasks. start submits the first PageRequest. Each run
 * makes one HTTP GET and then either resubmits itself (after a token renewal or a busy wait) or
 * hands the page to the callback and submits a task for the next cursor. Only one task per list is
 * pending at a time, and each is recorded with setCurrentTask so cancelling the callback can stop
 * it. The base URL and proxy settings live in the one shared instance and are read by every page
 * task.
 */
package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.log4j.Logger;

/**
 * Reads the roster lists over HTTP. GET baseUrl + list name (persons, courses, locations,
 * classes) answers a JSON page {"list name": [...], "cursor": "...", "more_to_follow": true}; the
 * next page is asked for with ?cursor=. The session token goes in the X-ADM-Auth-Session header;
 * when it is refused (401) it is renewed once, and a busy service (503) is asked again after its
 * Retry-After seconds, at most three times a page.
 */
public class RosterClientImpl implements RosterClient
{
    private static final Logger jamfLog = Logger.getLogger(RosterClientImpl.class);
    /**
     * The only instance, so a base URL and proxy set once apply to every list fetched afterwards.
     */
    private static final RosterClientImpl instance = new RosterClientImpl();
    private static final int MAX_BUSY_RETRIES = 3;
    /**
     * Used for both connecting and reading, so a stalled call gives up after 60 seconds of either
     * and the list fails with that timeout.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    /**
     * These three fields are volatile because the caller's thread writes them while page tasks on
     * executor and scheduler threads read them.
     */
    private volatile String baseUrl = "";
    private volatile Proxy proxy = Proxy.NO_PROXY;
    /**
     * Null means no Proxy-Authorization header is sent.
     */
    private volatile String proxyAuthorization;

    private RosterClientImpl()
    {
    }

    public static RosterClient getInstance()
    {
        return instance;
    }

    @Override
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    @Override
    public void initializeProxy(String host, int port, String username, String password)
    {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        // A null or empty user name clears the header. Otherwise user "u" with password "p"
        // becomes "Basic " plus the Base64 of the UTF-8 bytes of "u:p", and a null password counts
        // as empty.
        proxyAuthorization = username == null || username.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString((username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void getPersons(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        start("persons", callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getCourses(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        start("courses", callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getLocations(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        start("locations", callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getClasses(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        start("classes", callback, executor, scheduler, tokenProvider);
    }

    private void start(String list, MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        PageRequest first = new PageRequest(baseUrl + list, list, callback, executor, scheduler, tokenProvider);
        // The first page takes its token from the provider here; each later page inherits the
        // token of the page before it.
        first.token = tokenProvider.getSessionToken();
        callback.setCurrentTask(executor.submit(first));
    }

    /**
     * Fetches one page and submits the request for the next.
     */
    private class PageRequest implements Runnable
    {
        private final String listUrl;
        private final String list;
        private final MultipartCallbackFuture<JsonObject> callback;
        private final ExecutorService executor;
        private final ScheduledExecutorService scheduler;
        private final OAuthTokenProvider tokenProvider;
        /**
         * Null on the first page, which is then requested without a query string.
         */
        private String cursor;
        private String token;
        /**
         * Both retry counters belong to one PageRequest, so a task for the next page starts with
         * fresh ones.
         */
        private boolean tokenRenewed;
        private int busyRetries;

        PageRequest(String listUrl, String list, MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
        {
            this.listUrl = listUrl;
            this.list = list;
            this.callback = callback;
            this.executor = executor;
            this.scheduler = scheduler;
            this.tokenProvider = tokenProvider;
        }

        @Override
        public void run()
        {
            // Ends the chain once the callback has failed, completed or been cancelled, including
            // a retry that was already queued or scheduled.
            if (callback.isDone())
            {
                return;
            }
            HttpURLConnection connection = null;
            try
            {
                // The cursor is URL-encoded so characters such as '+' or '&' in it cannot break
                // the query.
                String url = cursor == null ? listUrl : listUrl + "?cursor=" + URLEncoder.encode(cursor, "UTF-8");
                connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/json");
                // Without a token the header is still sent, empty.
                connection.setRequestProperty("X-ADM-Auth-Session", token == null ? "" : token);
                if (proxyAuthorization != null)
                {
                    connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
                }
                int status = connection.getResponseCode();
                // A second 401 on the same page falls through to the failure branch below.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && !tokenRenewed)
                {
                    tokenRenewed = true;
                    token = tokenProvider.renewSessionToken();
                    // Resubmits this same task, so the cursor and the busy count carry over to the
                    // retry.
                    callback.setCurrentTask(executor.submit(this));
                }
                else if (status == HttpURLConnection.HTTP_UNAVAILABLE && busyRetries < MAX_BUSY_RETRIES)
                {
                    busyRetries++;
                    // A missing or unreadable Retry-After value waits 1 second.
                    long wait = parseRetryAfter(connection.getHeaderField("Retry-After"));
                    jamfLog.info("Roster service busy for " + list + ", asking again in " + wait + " s");
                    callback.setCurrentTask(scheduler.schedule(this, wait, TimeUnit.SECONDS));
                }
                else if (status != HttpURLConnection.HTTP_OK)
                {
                    // Reached for any other status, and for 401 or 503 once their retries are used
                    // up; it fails the whole list.
                    callback.fail(new IOException("The roster service answered HTTP " + status + " for " + url));
                }
                else
                {
                    readPage(connection);
                }
            }
            catch (IOException | RuntimeException e)
            {
                // Network errors, timeouts and malformed JSON all fail the callback instead of
                // escaping the task.
                callback.fail(e);
            }
            finally
            {
                if (connection != null)
                {
                    // Runs only after readPage has read the whole body.
                    connection.disconnect();
                }
            }
        }

        private void readPage(HttpURLConnection connection) throws IOException
        {
            JsonObject page;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
            {
                page = new JsonParser().parse(reader).getAsJsonObject();
            }
            List<JsonObject> items = new ArrayList<JsonObject>();
            // A page without the list's key is still passed on, as an empty part.
            if (page.has(list))
            {
                for (JsonElement item : page.getAsJsonArray(list))
                {
                    // An element that is not a JSON object throws, which fails the list.
                    items.add(item.getAsJsonObject());
                }
            }
            // The part is handed over before the next page is requested, so parts arrive in page
            // order. If onPart fails, the next task stops at its isDone check.
            callback.receivePart(items);
            boolean more = page.has("more_to_follow") && page.get("more_to_follow").getAsBoolean();
            // more_to_follow without a cursor ends the list as complete.
            if (more && page.has("cursor"))
            {
                PageRequest next = new PageRequest(listUrl, list, callback, executor, scheduler, tokenProvider);
                next.cursor = page.get("cursor").getAsString();
                next.token = token;
                callback.setCurrentTask(executor.submit(next));
            }
            else
            {
                callback.complete();
            }
        }
    }

    private static long parseRetryAfter(String value)
    {
        try
        {
            // For example, "30" waits 30 seconds, "-5" waits 0 and null waits 1. A non-numeric
            // value is caught below and also waits 1.
            return value == null ? 1 : Math.max(0, Long.parseLong(value.trim()));
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }
}
