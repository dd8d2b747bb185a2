package com.pelreren.jss.frontend.notification;

/**
 * A stored notification as the page of its object shows it; the type decides the wrapper. Sorted
 * newest first.
 */
public abstract class UINotificationWrapper implements Comparable<UINotificationWrapper>
{
    private final UINotification notification;

    protected UINotificationWrapper(UINotification notification)
    {
        this.notification = notification;
    }

    public UINotification getNotification()
    {
        return notification;
    }

    @Override
    public int compareTo(UINotificationWrapper other)
    {
        // Arguments are swapped so a later issue date sorts first. Equal dates compare as equal.
        return Long.compare(other.notification.getIssuedDateEpoch(), notification.getIssuedDateEpoch());
    }
}
