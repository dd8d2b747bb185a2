package com.pelreren.jss.objects;

/**
 * A managed endpoint in its light form, with the certificates it holds.
 */
public interface ManagementShell
{
    /** The identifier the endpoint reports for itself. */
    String getUdid();

    /** The purpose of a certificate issued to a managed endpoint. */
    public static enum CertificateType
    {
        /**
         * Each certificate held by an endpoint is tagged with exactly one of these purposes.
         */
        DEVICE, IOS_SELF_SERVICE;
    }
}
