package com.pelreren.jss.frontend;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;

import org.junit.Test;

/**
 * Over HTTP: the webapp that Jetty started initializes past its setup assistant (the
 * database holds an account), and its health check then answers 200 with an empty health set.
 */
public class HealthCheckIT
{
    @Test
    public void healthCheckAnswersHealthyOnceInitialized() throws Exception
    {
        ITSupport.Reply reply = ITSupport.http("GET", "/healthCheck.html", null, null, null, null);
        assertEquals(200, reply.status);
        // "[]" means no health problems are reported. trim() ignores trailing whitespace.
        assertEquals("[]", reply.body.trim());
    }
}
