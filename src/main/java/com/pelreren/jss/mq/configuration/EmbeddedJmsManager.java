/*
 * Owns a single embedded Artemis JMS broker for the process: start creates and starts it on the
 * first call and returns the same instance afterwards, and shutdown, run by the container before
 * the bean is destroyed, stops the Artemis client thread pools and then the broker. The broker
 * reference and its lock are static, so every instance of this class shares them.
 */
package com.pelreren.jss.mq.configuration;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.core.remoting.impl.invm.InVMConnector;
import org.apache.activemq.artemis.jms.server.embedded.EmbeddedJMS;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component

public class EmbeddedJmsManager
{
    private final Logger jamfLog = Logger.getLogger(EmbeddedJmsManager.class);
    /**
     * Null means the broker is not started or has already been shut down.
     */
    private static EmbeddedJMS embeddedJMS = null;
    /**
     * The static lock covers calls made on different instances, which the per-instance
     * synchronized methods do not exclude from each other.
     */
    private static final Lock lock = new ReentrantLock();

    @Autowired
    private ActiveMQSecurityManager securityManager;

    /**
     * Returns the running broker when there is one; a call made after shutdown builds a fresh
     * broker.
     */
    public synchronized EmbeddedJMS start() throws Exception
    {
        lock.lock();
        try
        {
            if (embeddedJMS == null)
            {
                jamfLog.debug("Starting the embedded Apache ActiveMQ Artemis broker.");
                embeddedJMS = createEmbeddedJms();
                jamfLog.debug("The Apache ActiveMQ Artemis broker has been started.");
            }
        }
        finally
        {
            lock.unlock();
        }

        return embeddedJMS;
    }

    @PreDestroy
    public synchronized void shutdown() throws Exception
    {
        // Stop the Artemis client thread pools
        ActiveMQClient.getGlobalThreadPool().shutdownNow();
        // The global client pools are shut down even when no broker was ever started.
        ActiveMQClient.getGlobalScheduledThreadPool().shutdownNow();
        InVMConnector.resetThreadPool();

        lock.lock();
        try
        {
            if (embeddedJMS != null)
            {
                jamfLog.debug("Shutting down the embedded Apache ActiveMQ Artemis broker.");
                embeddedJMS.stop();
                embeddedJMS = null;
                jamfLog.debug("The Apache ActiveMQ Artemis broker has been shut down.");
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * The security manager is set before start so the broker comes up with it; the injected field
     * must already be populated when this runs.
     */
    private EmbeddedJMS createEmbeddedJms() throws Exception
    {
        EmbeddedJMS jms = new EmbeddedJMS();
        jms.setSecurityManager(securityManager);
        jms.start();

        return jms;
    }
}
