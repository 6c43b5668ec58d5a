/*
 * Serves service requests from the request queue. Each message becomes a LocalHttpRequest,
 * LocalHttpRequestProcessor runs it, and the response is published with the request's replyTo
 * property as the routing key. Any Exception, interruption included, is turned into a JSON error
 * reply that carries an HTTP status header, while an Error stops the JVM. ServiceExchanges is the
 * configuration holder that RabbitMQ reads to choose which queues its listener containers consume.
 * The RabbitMQ and listener beans are injected into each other, and replies go out through
 * RabbitMQ's template.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import com.lanretro.platform.servicelib.JSONResponseBodyBuilder;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.MessagePropertiesBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RabbitRequestQueueListener implements MessageListener {

    /**
     * RabbitMQ starts a reply container and sets the template's reply address only when the reply
     * queue here is non-null; a null reply queue leaves that address cleared.
     */
    public static class ServiceExchanges {
        private String serviceInstanceName;
        private Exchange serviceRequestExchange;
        private Queue serviceRequestQueue;

        private Exchange serviceReplyExchange;
        private Queue serviceReplyQueue;

        public String getServiceInstanceName() {
            return serviceInstanceName;
        }

        public void setServiceInstanceName(final String serviceInstanceName) {
            this.serviceInstanceName = serviceInstanceName;
        }

        public Queue getServiceRequestQueue() {
            return this.serviceRequestQueue;
        }

        public void setServiceRequestQueue(final Queue q) {
            this.serviceRequestQueue = q;
        }

        public Exchange getServiceRequestExchange() {
            return this.serviceRequestExchange;
        }

        public void setServiceRequestExchange(final Exchange e) {
            this.serviceRequestExchange = e;
        }
        
        @Deprecated
        public Queue getServiceReplyQueue() {
            return this.serviceReplyQueue;
        }
        
        @Deprecated
        public void setServiceReplyQueue(final Queue q) {
            this.serviceReplyQueue = q;
        }

        @Deprecated
        public Exchange getServiceReplyExchange() {
            return this.serviceReplyExchange;
        }
        
        @Deprecated
        public void setServiceReplyExchange(final Exchange e) {
            this.serviceReplyExchange = e;
        }

    }

    private static final Logger LOGGER = LoggerFactory
            .getLogger(RabbitRequestQueueListener.class);

    @Autowired
    private RabbitMQ rabbit;
    
    @Autowired
    private LocalHttpRequestProcessor localHttpRequestProcessor;

    /**
     * Exceptions from processing, and from sending the error reply, are logged rather than
     * rethrown, so the container sees each message as handled.
     */
    @Override
    public void onMessage(final Message requestMessage) {
        try {
            // The guard skips building the log arguments, the thread id among them, when trace
            // logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("received request message ID {} on thread id {}",
                        requestMessage.getMessageProperties().getMessageId(), Thread.currentThread().getId());
            }
            LocalHttpRequest localHttpRequest = new LocalHttpRequest(requestMessage);
            LocalHttpResponse localHttpResponse = localHttpRequestProcessor.doRequest(localHttpRequest);
            sendResponse(requestMessage, localHttpResponse);
        } catch (InterruptedException e) {
            // The interrupt flag is restored first, so the consumer thread still shows the
            // interruption after the error reply has been sent.
            Thread.currentThread().interrupt();
            LOGGER.warn(
                    "onMessage - Caught InterruptedException processing requestMessage ID [{}]",
                    requestMessage.getMessageProperties().getMessageId(), e);
            // The message ID is put into the error text; for example, ID abc gives "Interrupted
            // processing request with id [abc]".
            ServiceException serviceException = new ServiceException(
                    String.format("Interrupted processing request with id [%s]",
                    requestMessage.getMessageProperties().getMessageId()), e);
            try {
                sendResponse(requestMessage, fromException(serviceException, requestMessage));
            } catch (RuntimeException re) {
                // A failed error reply is only logged, and the request ends without any response.
                LOGGER.warn(
                        "onMessage - Caught RuntimeException sending response in InterruptedException catch for request message id [{}]",
                        requestMessage.getMessageProperties().getMessageId(), re);
            }
        } catch (Exception e) {
            // Any other exception, from building the request, running the processor or sending the
            // normal response, gets the same error-reply treatment.
            LOGGER.warn("onMessage - Caught Exception processing request message id [{}]",
                    requestMessage.getMessageProperties().getMessageId(), e);
            ServiceException serviceException = new ServiceException(
                    String.format("Failed to process request with id [%s]",
                    requestMessage.getMessageProperties().getMessageId()), e);
            try {
                sendResponse(requestMessage, fromException(serviceException, requestMessage));
            } catch (RuntimeException re) {
                LOGGER.warn(
                        "onMessage - Caught RuntimeException sending response in Exception catch for request message id [{}]",
                        requestMessage.getMessageProperties().getMessageId(), re);
            }
        } catch (Error e) {
            // Logging sits inside a catch of Throwable so that a failure while logging, such as
            // another Error, cannot skip the exit below.
            try {
                LOGGER.error(
                        "onMessage - Caught Error processing request message id [{}] - will terminate",
                        requestMessage.getMessageProperties().getMessageId(), e);
            } catch (Throwable e2) {
                // ignore
            }
            // terminate the process on any Error
            System.exit(1);
        }
    }
    
    /**
     * Builds an error reply without any processor response. Correlation and message IDs are copied
     * from the request so the caller can match the reply, delivery is non-persistent, and the
     * status goes into x-rest-status as decimal text, so a 404 status becomes "404".
     */
    private Message fromException(final ServiceException serviceException, final Message requestMessage) {
        MessageProperties messageProperties = MessagePropertiesBuilder.newInstance()
                .setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT)
                .setContentType("application/json")
                .setContentEncoding("UTF-8")
                .setCorrelationId(requestMessage.getMessageProperties().getCorrelationId())
                .setMessageId(requestMessage.getMessageProperties().getMessageId())
                .setHeader("x-rest-status",
                        String.valueOf(serviceException.getHttpStatus().value()))
                .build();
        // The body is the JSON produced by JSONResponseBodyBuilder, encoded as UTF-8 to match the
        // content encoding set above.
        return new Message(JSONResponseBodyBuilder.fromException(serviceException, serviceException.getHttpStatus()).getBytes(StandardCharsets.UTF_8), messageProperties);
    }

    /**
     * Converts the processor's response with the request in hand, then delegates to the Message
     * overload.
     */
    private void sendResponse(final Message requestMessage, final LocalHttpResponse localHttpResponse) {
        Message responseMessage = localHttpResponse.toMessage(requestMessage);
        sendResponse(requestMessage, responseMessage);
    }
    
    private void sendResponse(final Message requestMessage, final Message responseMessage) {
        // replyTo serves as the routing key. A request without it gets no response at all, only
        // the error log, and no exception is raised.
        String routingKey = requestMessage.getMessageProperties().getReplyTo();
        if (routingKey == null) {
            LOGGER.error("no replyTo header in request message ID [{}]", requestMessage.getMessageProperties().getMessageId());
        }
        if (routingKey != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("sending response message ID {} for request message ID {}",
                        responseMessage.getMessageProperties().getMessageId(),
                        requestMessage.getMessageProperties().getMessageId());
            }
            // The template comes from RabbitMQ.getTemplate, so each reply send also installs a
            // fresh properties converter on it.
            rabbit.getTemplate().send("", routingKey, responseMessage);
        }
    }

}
