package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A bucket set up for an endpoint, with its first access tokens.
 */
public class BucketDTO
{
    private String bucketId;
    /**
     * This stays empty when the answer has no tokens key. An explicit null there sets it to null,
     * which keepTokens accepts.
     */
    private List<AccessTokenDTO> tokens = new ArrayList<>();

    public String getBucketId()
    {
        return bucketId;
    }

    public List<AccessTokenDTO> getTokens()
    {
        return tokens;
    }
}
