package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import org.joda.time.DateTime;

/**
 * The Cloud Content Manager settings of a cloud distribution point: the service URL, the endpoint
 * (this server) and its bucket, and the bucket's access tokens (read, read-write, renew).
 */
public class CcmSettings
{
    /**
     * Strings start empty, not null, so an unfilled settings object has a blank URL, blank IDs and
     * blank tokens.
     */
    private String ccmUrl = "";
    private String endpointId = "";
    private String bucketId = "";
    private String readToken = "";
    private String readWriteToken = "";
    /**
     * Both expiry times start null and have no getter in this class. CloudDistributionPointHelper
     * sets them from epoch-millisecond columns.
     */
    private DateTime readWriteTokensExpires;
    private String renewToken = "";
    private DateTime renewTokenExpires;

    public String getCcmUrl()
    {
        return ccmUrl;
    }

    public void setCcmUrl(String ccmUrl)
    {
        this.ccmUrl = ccmUrl;
    }

    public String getEndpointId()
    {
        return endpointId;
    }

    public void setEndpointId(String endpointId)
    {
        this.endpointId = endpointId;
    }

    public String getBucketId()
    {
        return bucketId;
    }

    public void setBucketId(String bucketId)
    {
        this.bucketId = bucketId;
    }

    public String getReadToken()
    {
        return readToken;
    }

    public void setReadToken(String readToken)
    {
        this.readToken = readToken;
    }

    public String getReadWriteToken()
    {
        return readWriteToken;
    }

    public void setReadWriteToken(String readWriteToken)
    {
        this.readWriteToken = readWriteToken;
    }

    public void setReadWriteTokensExpires(DateTime readWriteTokensExpires)
    {
        this.readWriteTokensExpires = readWriteTokensExpires;
    }

    public String getRenewToken()
    {
        return renewToken;
    }

    public void setRenewToken(String renewToken)
    {
        this.renewToken = renewToken;
    }

    public void setRenewTokenExpires(DateTime renewTokenExpires)
    {
        this.renewTokenExpires = renewTokenExpires;
    }
}
