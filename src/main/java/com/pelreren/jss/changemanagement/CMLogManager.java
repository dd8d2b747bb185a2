package com.pelreren.jss.changemanagement;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import org.apache.log4j.Logger;

/**
 * Writes the change management log: one line for each create, read, update and delete of a CRUD
 * object, and a warning for each one refused for lack of privileges. The lines go to the log4j
 * logger of this class, so the log configuration decides where they are kept.
 */
public class CMLogManager
{
    private static final Logger jamfLog = Logger.getLogger(CMLogManager.class);

    /**
     * Logs an operation that was done; a null user stands for the server itself.
     */
    public static void log(Account user, String action, CRUDObject object)
    {
        // The guard skips building the message when info logging is off. Warnings are always
        // built.
        if (jamfLog.isInfoEnabled())
        {
            jamfLog.info(getUserName(user) + " " + action + " " + describe(object));
        }
    }

    /**
     * Logs an operation refused for lack of privileges.
     */
    public static void warn(Account user, String action, CRUDObject object)
    {
        jamfLog.warn(getUserName(user) + " was denied " + action + " on " + describe(object));
    }

    private static String getUserName(Account user)
    {
        // A null account is written as [System].
        return user == null ? "[System]" : "[" + user.getName() + "]";
    }

    private static String describe(CRUDObject object)
    {
        if (object == null)
        {
            return "(no object)";
        }
        // This writes the readable type name, the id and the quoted name, e.g. for id 12 named
        // Lab: <type name> 12 "Lab".
        return object.getHumanReadableName() + " " + object.getID() + " \"" + object.getName() + "\"";
    }
}
