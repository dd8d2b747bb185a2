/*
 * Starts named Spring Integration endpoints at runtime by sending command messages to the channel
 * qualified "controlChannel". Each Endpoint constant holds the bean id the command refers to;
 * start builds an "@'id'.start()" expression from it, sends it, and returns this so that calls can
 * be chained.
 */
package com.pelreren.jss.mq.configuration;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.stereotype.Component;

@Component
public class JSSControlBus
{
    private final Logger jamfLog = Logger.getLogger(JSSControlBus.class);

    public enum Endpoint
    {
        /**
         * The id is the bean name that the control-bus expression looks up, so it must match the
         * name of the registered endpoint.
         */
        VppLicenseUpdaterInboundGateway("com.pelreren.jss.objects.vppservice.VppLicenseUpdaterInboundGateway"),
        VppLicenseUpdaterOutboundGateway("com.pelreren.jss.objects.vppservice.VppLicenseUpdaterOutboundGateway");

        private String id;

        Endpoint(String id)
        {
            this.id = id;
        }
    }

    private MessageChannel controlChannel;

    @Autowired
    public JSSControlBus(@Qualifier("controlChannel") MessageChannel controlChannel)
    {
        this.controlChannel = controlChannel;
    }

    public JSSControlBus start(Endpoint endpoint)
    {
        jamfLog.debug("Starting the JMS endpoint '" + endpoint.id + "' using the control bus.");

        // Send a start command for the endpoint to the control bus
        Message startMsg = MessageBuilder.withPayload(String.format("@'%s'.start()", endpoint.id)).build();
        // The boolean result of send is not checked, so a rejected message is not reported to the
        // caller.
        controlChannel.send(startMsg);

        return this;
    }
}
