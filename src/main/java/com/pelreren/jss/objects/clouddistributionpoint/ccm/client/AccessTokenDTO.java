package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import org.joda.time.DateTime;

/**
 * An access token of a bucket as the Cloud Content Manager returns it; expires is in epoch
 * milliseconds, 0 for a token that does not expire.
 */
public class AccessTokenDTO
{
    /**
     * Fields are filled by Gson from the service's JSON, and there are no setters.
     */
    private AccessTokenType type;
    private String token;
    private long expires;

    public AccessTokenType getType()
    {
        return type;
    }

    public String getToken()
    {
        return token;
    }

    /** Null for a token that does not expire. */
    public DateTime getExpires()
    {
        // A 0 maps to null. For example, 1700000000000 gives a DateTime at that millisecond.
        return expires == 0 ? null : new DateTime(expires);
    }
}
