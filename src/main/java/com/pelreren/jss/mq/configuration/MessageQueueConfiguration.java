/*
 * Supplies the JMS ConnectionFactory bean for an Artemis broker. It reads the URI, user name and
 * password from the keys mq.uri, mq.username and mq.password in the classpath file
 * mq/mq.properties.
 */
package com.pelreren.jss.mq.configuration;

import javax.inject.Inject;
import javax.jms.ConnectionFactory;

import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

@Configuration
@PropertySource("classpath:mq/mq.properties")
public class MessageQueueConfiguration
{

    private static final String PROPERTY_URI = "mq.uri";
    private static final String PROPERTY_USERNAME = "mq.username";
    private static final String PROPERTY_PASSWORD = "mq.password";


    @Inject
    Environment environment;

    @Bean
    public ConnectionFactory connectionFactory()
    {
        // Environment.getProperty returns null for an absent key, so a missing entry reaches the
        // factory as null.
        return new ActiveMQJMSConnectionFactory(environment.getProperty(PROPERTY_URI),
                environment.getProperty(PROPERTY_USERNAME),
                environment.getProperty(PROPERTY_PASSWORD));
    }
}
