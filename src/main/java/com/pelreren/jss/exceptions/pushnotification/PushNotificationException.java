package com.pelreren.jss.exceptions.pushnotification;

/**
 * A push notification could not be sent. The title names the problem in short, the message gives
 * the detail.
 */
public class PushNotificationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by both constructors and never changed. The cause form also keeps the failure
     * underneath.
     */
    private final String localizedTitle;

    public PushNotificationException(String localizedTitle, String message)
    {
        super(message);
        this.localizedTitle = localizedTitle;
    }

    public PushNotificationException(String localizedTitle, String message, Throwable cause)
    {
        super(message, cause);
        this.localizedTitle = localizedTitle;
    }

    public String getLocalizedTitle()
    {
        return localizedTitle;
    }
}
