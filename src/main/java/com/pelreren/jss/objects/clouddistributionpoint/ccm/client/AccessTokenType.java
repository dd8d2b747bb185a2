package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

/**
 * What a bucket access token allows: reading files, reading and writing them, or renewing the
 * tokens.
 */
public enum AccessTokenType
{
    /**
     * Gson matches the JSON type string to these names. An unmatched value leaves the type null,
     * which keepTokens skips.
     */
    READ, READWRITE, RENEW
}
