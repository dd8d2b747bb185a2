package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;

import org.apache.log4j.Logger;

/**
 * The VPP service directory: where each service is and how large a licence batch may be. It is
 * read from the service on first use and again when the service says a URL has moved.
 */
public class VppServicesDirectory
{
    private static final Logger jamfLog = Logger.getLogger(VppServicesDirectory.class);

    /**
     * Volatile, so that readers outside the lock see the directory published by
     * updateServicesDirectory.
     */
    private static volatile ListServicesResponse directory = null;

    private VppServicesDirectory()
    {
    }

    /**
     * Synchronized, so only one reload runs at a time.
     */
    public static synchronized void updateServicesDirectory() throws VppServiceException
    {
        VppServiceConnection conn = new VppServiceConnection();
        try
        {
            ListServicesResponse response = conn.listServices();
            if (!response.isSuccess())
            {
                // Marked retryable; the directory field is left untouched, so a later call reads
                // it again.
                throw new VppServiceException("The VPP service directory could not be read", true);
            }
            // Replaced only on success, so a failed reload keeps the previous directory.
            directory = response;
        }
        finally
        {
            // The connection is closed whether the read succeeds or fails.
            conn.shutdown();
        }
    }

    private static ListServicesResponse getDirectory() throws VppServiceException
    {
        // Two threads that both find null each reload, one after the other.
        if (directory == null)
        {
            updateServicesDirectory();
        }
        return directory;
    }

    public static String getServiceUrl(VppServiceConnection.VppServices service) throws VppServiceException
    {
        String url = getDirectory().getServiceUrl(service.getValue());
        // An empty URL is treated like a missing one.
        if (url == null || url.isEmpty())
        {
            throw new VppServiceException("The VPP service directory has no URL for " + service.getValue(), false);
        }
        return url;
    }

    public static int getMaxBatchAssociateLicenseCount()
    {
        return getBatchLimit(true);
    }

    public static int getMaxBatchDisassociateLicenseCount()
    {
        return getBatchLimit(false);
    }

    /** A batch of one when the directory cannot be read or names no limit. */
    private static int getBatchLimit(boolean associate)
    {
        try
        {
            ListServicesResponse d = getDirectory();
            int limit = associate ? d.getMaxBatchAssociateLicenseCount() : d.getMaxBatchDisassociateLicenseCount();
            // A limit of 0 or below, e.g. when none is named, becomes 1.
            return Math.max(1, limit);
        }
        catch (VppServiceException e)
        {
            jamfLog.error("Unable to read the VPP service directory", e);
            // Callers get a batch size of 1 rather than an exception.
            return 1;
        }
    }
}
