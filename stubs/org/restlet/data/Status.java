/*
 * Stands in for Restlet's org.restlet.data.Status (the Restlet framework is not served by any
 * registry here): an HTTP status code with an optional description that is answered as the body.
 */
package org.restlet.data;

public final class Status
{
    /**
     * These have null descriptions, unlike Restlet, whose getDescription gives a default per code.
     */
    public static final Status SUCCESS_OK = new Status(200, null);
    public static final Status SUCCESS_CREATED = new Status(201, null);
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, null);
    public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, null);
    public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, null);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, null);
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, null);
    public static final Status CLIENT_ERROR_CONFLICT = new Status(409, null);
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, null);

    private final int code;
    private final String description;

    private Status(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /** The same status with the given description. */
    public Status(Status status, String description)
    {
        this(status.code, description);
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isError()
    {
        return code >= 400;
    }
}
