/*
 * Handles messages from the router's broadcast queue by dispatching on the r3_command header. An
 * announcement of a new R3 instance makes RabbitRoutingBroadcaster resend this service's routes
 * targeted at that instance, and any other command is only logged.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens for router broadcast messages and re-registers this service's routes when a new R3 instance announces
 * itself.
 */
@Component
public class RabbitServiceBroadcastQueueListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(RabbitServiceBroadcastQueueListener.class);

    @Autowired
    private RabbitRoutingBroadcaster rabbitRoutingBroadcaster;

    @Override
    public void onMessage(Message message) {
        // Every message must carry a String r3_command header; without one, command is null and
        // toLowerCase throws.
        String command = (String) message.getMessageProperties().getHeaders().get("r3_command");
        switch (command.toLowerCase()) {
            case "r3_onnewr3instance":
                // A missing r3_instanceid header passes null, so the registration goes out with no
                // target instance.
                rabbitRoutingBroadcaster.registerRoutes((String)
                        message.getMessageProperties().getHeaders().get("r3_instanceid"));
                break;
            default:
                logger.error("received route registration message with unknown command " + command);
                break;
        }
    }
}
