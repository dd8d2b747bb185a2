/*
 * Starts JssContextLoaderListener on a MockServletContext rooted at src/main/webapp with the root
 * Spring context file, then checks that the web application context, the BC security provider and
 * the SpringBridge beans are in place. It waits up to 60 s for the initializing flag attribute to
 * clear and checks that neither the database error nor the initialization failure attribute is
 * set. Destroying the context must stop the thread pool and remove the BC provider.
 */
package com.pelreren.jss.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;

import java.security.Security;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The listener starts the webapp's Spring context on the database, the server initializes,
 * and the ordered tear-down runs without an exception.
 */
public class JssContextLoaderListenerTest
{
    @Test
    public void startsInitializesAndStops() throws Exception
    {
        MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        context.addInitParameter("contextConfigLocation", "/WEB-INF/spring/root-context.xml");
        ServletContextEvent event = new ServletContextEvent(context);
        JssContextLoaderListener listener = new JssContextLoaderListener();

        listener.contextInitialized(event);
        assertNotNull(WebApplicationContextUtils.getWebApplicationContext(context));
        assertNotNull(Security.getProvider("BC"));
        assertNotNull(SpringBridge.beans().getBuildingHelper());

        // Initialization runs in the background while the flag attribute is set; 600 rounds of 100
        // ms bound the wait.
        for (int i = 0; i < 600 && context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null; i++)
        {
            Thread.sleep(100);
        }
        assertNull(context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS));
        assertNull(context.getAttribute(InitializeServerThread.DATABASE_ERROR));
        assertNull(context.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));

        // Tear-down runs on the same event, so it sees the same servlet context attributes.
        listener.contextDestroyed(event);
        assertFalse(ThreadPool.shouldContinue());
        assertNull(Security.getProvider("BC"));
    }
}
