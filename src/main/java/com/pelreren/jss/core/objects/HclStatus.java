package com.pelreren.jss.core.objects;

/**
 * The status a Healthcare Listener reports at check-in, read from its JSON form and stored as JSON.
 */
public class HclStatus
{
    private HclStatusCode statusCode;
    private String statusMessage;

    public HclStatusCode getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    @Override
    public String toString()
    {
        // For example, code BIND_ERROR gives "BIND_ERROR: " followed by the message. An unset part
        // prints as null.
        return statusCode + ": " + statusMessage;
    }
}
