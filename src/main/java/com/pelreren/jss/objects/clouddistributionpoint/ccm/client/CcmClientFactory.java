package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

/**
 * Makes Cloud Content Manager clients; a seam so a connection can be given another factory.
 */
public class CcmClientFactory
{
    /** A client for an endpoint that has no bucket yet. */
    public CcmClient getClient(String ccmUrl)
    {
        // The bucket ID and tokens stay null until initializeBucket fills them.
        return new CcmClient(ccmUrl);
    }

    /** A client for an existing bucket and its tokens. */
    public CcmClient getClient(String ccmUrl, String bucketId, String readToken, String readWriteToken, String renewToken)
    {
        // The client keeps these values only until an answer carrying new tokens replaces them.
        CcmClient client = new CcmClient(ccmUrl);
        client.setBucketId(bucketId);
        client.setTokens(readToken, readWriteToken, renewToken);
        return client;
    }
}
