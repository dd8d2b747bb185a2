/*
 * Unit-tests JSSLoadingFilter with Spring's servlet mocks. The server state the filter reacts to
 * lives in servlet context attributes named by InitializeServerThread, and each test sets these
 * flags before sending requests through the filter. setUp gives every test a fresh context and a
 * filter initialized on it. A MockFilterChain records the request it receives, so a null
 * getRequest() shows the filter answered by itself instead of passing the request on.
 */
package com.pelreren.jss.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.server.initialization.InitializeServerThread;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class JSSLoadingFilterTest
{
    private MockServletContext context;
    private JSSLoadingFilter filter;

    @Before
    public void setUp() throws Exception
    {
        context = new MockServletContext();
        filter = new JSSLoadingFilter();
        filter.init(new MockFilterConfig(context));
    }

    /**
     * Builds each request on the shared context so the filter sees the flags the test set. The
     * caller passes in the chain so it can check afterwards whether the chain was called.
     */
    private MockHttpServletResponse request(String path, MockFilterChain chain) throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest(context, "GET", path), response, chain);
        return response;
    }

    @Test
    public void servicePathsGetJsonHealthWhileInitializing() throws Exception
    {
        context.setAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS, Boolean.TRUE);
        MockFilterChain chain = new MockFilterChain();

        MockHttpServletResponse health = request("/healthCheck.html", chain);
        assertEquals(503, health.getStatus());
        assertTrue(health.getContentAsString().contains("\"healthCode\":\"Initializing\""));

        // The same chain serves both requests, so the null check below covers the health check and
        // the API path alike.
        assertEquals(503, request("/JSSResource/buildings", chain).getStatus());
        assertNull("nothing is passed on while initializing", chain.getRequest());
    }

    @Test
    public void databaseErrorWinsOverInitializingAndPagesGetTheErrorPage() throws Exception
    {
        context.setAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS, Boolean.TRUE);
        // With both flags set, the health body reports the database error instead of Initializing.
        context.setAttribute(InitializeServerThread.DATABASE_ERROR, Boolean.TRUE);

        MockHttpServletResponse health = request("/healthCheck.html", new MockFilterChain());
        assertTrue(health.getContentAsString().contains("DBConnectionConfigError"));

        MockHttpServletResponse page = request("/index.html", new MockFilterChain());
        assertEquals(503, page.getStatus());
        assertTrue(page.getContentAsString().contains("Database Connection Error"));
    }

    @Test
    public void setupAssistantAnswersHealthCheckWithOk() throws Exception
    {
        // In setup assistant mode the health check reports 200, while API paths under /JSSResource
        // still get 503.
        context.setAttribute(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY, Boolean.TRUE);

        MockHttpServletResponse health = request("/healthCheck.html", new MockFilterChain());
        assertEquals(200, health.getStatus());
        assertTrue(health.getContentAsString().contains("SetupAssistant"));
        assertEquals(503, request("/JSSResource/buildings", new MockFilterChain()).getStatus());
    }

    @Test
    public void upServerPassesRequestsThroughAndRedirectsEnroll() throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse page = request("/index.html", chain);
        assertNotNull(chain.getRequest());
        // The header comes from the filter, since the mock chain writes nothing.
        assertEquals("SAMEORIGIN", page.getHeader("X-FRAME-OPTIONS"));

        MockHttpServletResponse image = request("/images/logo.png", new MockFilterChain());
        // Image paths get an Expires date later than the current time.
        assertTrue(image.getDateHeader("Expires") > System.currentTimeMillis());

        MockHttpServletRequest enroll = new MockHttpServletRequest(context, "GET", "/enroll");
        enroll.setQueryString("a=1");
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        filter.doFilter(enroll, redirect, new MockFilterChain());
        // The bare /enroll path is redirected to /enroll/ with its query string kept, here a=1.
        assertEquals("/enroll/?a=1", redirect.getRedirectedUrl());
    }
}
