package com.pelreren.applerosterservice.client;

/**
 * Gives the session token the roster service is called with, and a new one when it is refused.
 */
public interface OAuthTokenProvider
{
    String getSessionToken();

    /**
     * Called after a 401; the token it returns is used for that page and all later pages.
     */
    String renewSessionToken();
}
