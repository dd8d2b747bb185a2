package com.pelreren.jss.usernotification;

import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationEvent;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import org.apache.log4j.Logger;

/**
 * Sends a user notification for an event. The callback builds the subject and message when the
 * notification goes out; background notifications go out on the shared pool.
 */
public class UserNotificationService
{
    private static final Logger jamfLog = Logger.getLogger(UserNotificationService.class);

    public interface UserNotificationCallback
    {
        String getSubject();

        String getMessage();

        /** Whether the notification goes out on the shared pool; it does unless a callback says otherwise. */
        default boolean isBackground()
        {
            return true;
        }
    }

    public static void notify(UserNotificationEvent event, UserNotificationCallback callback)
    {
        notify(event, null, callback);
    }

    public static void notify(final UserNotificationEvent event, final Object subject, final UserNotificationCallback callback)
    {
        // Unless the callback asks for the caller's thread, the subject and message are built
        // later on a pool thread. They then see data as it is when the task runs, not when notify
        // was called.
        if (callback.isBackground())
        {
            ThreadPool.submit(new PriorityRunnable()
            {
                @Override
                public void run()
                {
                    send(event, subject, callback);
                }
            });
        } else
        {
            // On the caller's thread; send catches its own exceptions, so a failing callback does
            // not reach the caller.
            send(event, subject, callback);
        }
    }

    private static void send(UserNotificationEvent event, Object subject, UserNotificationCallback callback)
    {
        // Exceptions thrown by getSubject or getMessage are logged and swallowed here, so a
        // background send never shows up in the pool's failure log.
        try
        {
            // The subject object is named only when one was given.
            jamfLog.info("User notification " + event + (subject == null ? "" : " for " + subject) + ": "
                    + callback.getSubject() + "\n" + callback.getMessage());
        } catch (Exception e)
        {
            jamfLog.warn("Unable to send the user notification " + event, e);
        }
    }
}
