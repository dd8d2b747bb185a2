package com.pelreren.communication.beans;

/**
 * The answer to a healthcare listener action.
 */
public class HCLActionResponse
{
    /**
     * Null until set; either HCL_ACK or HCL_ERROR.
     */
    private HCLResponseCode responseCode;

    public void setResponseCode(HCLResponseCode responseCode)
    {
        this.responseCode = responseCode;
    }
}
