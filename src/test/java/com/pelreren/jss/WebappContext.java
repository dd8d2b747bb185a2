package com.pelreren.jss;

import com.pelreren.jss.server.JssContextLoaderListener;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import javax.servlet.ServletContextEvent;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * The webapp on src/main/webapp, started as the program starts it (JssContextLoaderListener), for
 * tests of the parts that reach its beans and data files; started once for a test class's JVM, and
 * handed back once the server has initialized.
 */
public class WebappContext
{
    /**
     * Shared by every test in the JVM; the synchronized start builds it only once.
     */
    private static MockServletContext context;

    public static synchronized MockServletContext start() throws Exception
    {
        if (context == null)
        {
            context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
            context.addInitParameter("contextConfigLocation", "/WEB-INF/spring/root-context.xml");
            new JssContextLoaderListener().contextInitialized(new ServletContextEvent(context));
            // Polls up to 1200 times at 100 ms, about two minutes. After that the context is
            // returned even if it is still initializing.
            for (int i = 0; i < 1200 && context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null; i++)
            {
                Thread.sleep(100);
            }
        }
        return context;
    }
}
