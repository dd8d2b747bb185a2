package com.pelreren.jss.mdm.actions.requests;

/**
 * The Status values a device reports for a command, as stored in apns_result_status.
 */
public enum MDMStatus
{
    Acknowledged("Acknowledged"),
    Error("Error"),
    CommandFormatError("CommandFormatError"),
    Idle("Idle"),
    NotNow("NotNow");

    private final String value;

    MDMStatus(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns the status with this value, or null when the value names none.
     */
    public static MDMStatus getTypeForValue(String value)
    {
        for (MDMStatus status : values())
        {
            // Exact, case-sensitive match: "acknowledged" or null gives null, and StatusUpdate
            // refuses a null status.
            if (status.value.equals(value))
            {
                return status;
            }
        }
        return null;
    }
}
