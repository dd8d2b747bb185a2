/*
 * When the Spring context fails to start, verify() logs the failure and drops the in-progress
 * flag. It then sets one error flag on the servlet context, chosen by walking the exception's
 * cause chain. The class is a stateless singleton; each call touches only the context it is given.
 */
package com.pelreren.jss.server;

import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.sql.SQLException;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Turns a failed Spring start into the flag JSSLoadingFilter answers by, so the server reports
 * what went wrong instead of failing to deploy.
 */
public class ContextExceptionChecker
{
    private static final Logger jamfLog = Logger.getLogger(ContextExceptionChecker.class);
    private static final ContextExceptionChecker INSTANCE = new ContextExceptionChecker();

    public static ContextExceptionChecker getInstance()
    {
        return INSTANCE;
    }

    public void verify(ServletContext context, BeanCreationException e)
    {
        jamfLog.fatal("The Spring context failed to start", e);
        context.removeAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS);
        context.setAttribute(flagFor(e), Boolean.TRUE);
    }

    private static String flagFor(Throwable e)
    {
        // Walks from the outermost exception inward, testing the class name and message in lower
        // case; the first cause that matches any test wins. A null message becomes "null" through
        // String.valueOf. For example, a BeanCreationException caused by an SQLException gives
        // databaseError, and one whose message mentions Ehcache gives ecError.
        for (Throwable cause = e; cause != null; cause = cause.getCause())
        {
            String name = cause.getClass().getName().toLowerCase() + " " + String.valueOf(cause.getMessage()).toLowerCase();
            if (cause instanceof SQLException || name.contains("jdbc"))
            {
                return InitializeServerThread.DATABASE_ERROR;
            }
            if (name.contains("memcached"))
            {
                return "mcdError";
            }
            if (name.contains("ehcache"))
            {
                return "ecError";
            }
            // Tested after memcached and ehcache, both of which also contain "cache", so only
            // other cache failures get this flag.
            if (name.contains("cache"))
            {
                return "cacheConfigError";
            }
        }
        // No cause in the chain matched, so the generic initialization failure flag is used.
        return InitializeServerThread.FLAG_INITIALIZATION_FAILED;
    }
}
