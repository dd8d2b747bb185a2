package com.pelreren.jss.mq.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.spring.SpringBridge;

import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.Queue;
import org.junit.Test;
import org.springframework.context.Lifecycle;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The start brings up the embedded broker and has the control bus start both licence gateway
 * endpoints; a request sent through VppLicenseUpdaterGateway goes onto the broker's queue.
 */
public class EmbeddedBrokerTest
{
    @Test
    public void brokerAndGatewayEndpointsRunAfterStartAndTheGatewayUsesTheQueue() throws Exception
    {
        MockServletContext servletContext = WebappContext.start();
        // The failure flag is unset only when server initialization finished without error.
        assertNull(servletContext.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // Both endpoints are looked up by bean name and must already be running after the start.
        for (String endpoint : new String[] {"com.pelreren.jss.objects.vppservice.VppLicenseUpdaterInboundGateway",
                "com.pelreren.jss.objects.vppservice.VppLicenseUpdaterOutboundGateway"})
        {
            assertTrue(endpoint + " runs", context.getBean(endpoint, Lifecycle.class).isRunning());
        }

        // The broker the start began; a second start hands back the same one.
        ActiveMQServer broker = SpringBridge.beans().getEmbeddedJmsManager().start().getActiveMQServer();
        assertSame(broker, SpringBridge.beans().getEmbeddedJmsManager().start().getActiveMQServer());
        assertTrue(broker.isStarted());
        Queue queue = broker.locateQueue(SimpleString.toSimpleString("jss.vpp.licenseUpdater"));
        // messagesAdded is cumulative, so one request is checked as exactly one above this
        // baseline.
        long added = queue.getMessagesAdded();

        // No admin account has this id: the listener answers that no user changed.
        assertTrue(SpringBridge.beans().getVppLicenseUpdaterGateway().updateLicenses(-43).get(60, TimeUnit.SECONDS).isEmpty());
        assertEquals(added + 1, queue.getMessagesAdded());
    }
}
