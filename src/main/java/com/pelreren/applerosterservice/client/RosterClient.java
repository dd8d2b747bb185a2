package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import com.google.gson.JsonObject;

/**
 * Client of the roster service of Apple School Manager. Each list is read page by page on the
 * executor and handed to the callback one page at a time; the scheduler runs retries that have to
 * wait.
 */
public interface RosterClient
{
    /**
     * The trailing slash is added when missing; lists started earlier keep their old URL.
     */
    void setBaseUrl(String baseUrl);

    /**
     * An empty or null username sends no proxy credentials.
     */
    void initializeProxy(String host, int port, String username, String password);

    /**
     * Returns at once. The callback is done after the last page, on the first failure or when
     * cancelled, and cancelling it stops the page being fetched.
     */
    void getPersons(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getCourses(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getLocations(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getClasses(MultipartCallbackFuture<JsonObject> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);
}
