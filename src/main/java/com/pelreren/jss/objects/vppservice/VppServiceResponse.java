package com.pelreren.jss.objects.vppservice;

/**
 * The common part of every answer of the VPP web service: status 0 is success, -1 an error
 * described by errorNumber and errorMessage.
 */
public abstract class VppServiceResponse
{
    private Integer status;
    private Integer errorNumber;
    private String errorMessage;

    public Integer getStatus()
    {
        return status;
    }

    public Integer getErrorNumber()
    {
        return errorNumber;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public boolean isSuccess()
    {
        Integer s = getStatus();
        // Only a status of exactly 0 is success. A missing status counts as failure.
        return s != null && s == 0;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[status=" + status + ", errorNumber=" + errorNumber + ", errorMessage=" + errorMessage + "]";
    }
}
