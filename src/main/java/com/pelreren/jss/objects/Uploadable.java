package com.pelreren.jss.objects;

/**
 * An object whose file is uploaded to a cloud distribution point; it records the transfer's
 * progress and outcome.
 */
public interface Uploadable
{
    void setFileName(String fileName);

    void setCloudTransferComplete(boolean complete);

    boolean isCloudTransferComplete();

    /** Whole percent, 0 to 100. */
    void setCloudTransferPercentComplete(int percent);

    /**
     * The message of the failure that stopped the transfer.
     */
    void setCloudException(String message);
}
