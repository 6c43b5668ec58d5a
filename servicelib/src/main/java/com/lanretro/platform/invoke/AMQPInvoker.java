/*
 * Sends an InvokeRequest as a RabbitMQ request-reply message and wraps the reply. invoke turns the
 * request's method, path and query into x-rest-* headers and copies all request headers onto the
 * message. It then publishes to the configured exchange, using the request's x-rest-queue header
 * as routing key. It blocks in sendAndReceive until a reply arrives or the wait ends, and a reply
 * becomes an AMQPServiceResponse.
 */
package com.lanretro.platform.invoke;

import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.invoke.config.AMQPProperties;
import com.lanretro.platform.servicelib.rabbitmq.RabbitMQ;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

/**
 * Invoker to use the AMQP mechanism for remote services.
 */
public class AMQPInvoker implements Invoker {
	private static final Logger LOGGER = LoggerFactory.getLogger(AMQPInvoker.class);

	private final RabbitMQ rabbit;
	/**
	 * Exchange name read once from AMQPProperties; every call of this invoker publishes to it.
	 */
	private final String exchange;

	public AMQPInvoker(RabbitMQ rabbit, AMQPProperties amqpProperties) {
		this.rabbit = rabbit;
		this.exchange = amqpProperties.getExchange();
	}
	
	@Override
	public InvokeResponse invoke(InvokeRequest request)  throws InvokeInvalidRequestException,InvokeTimeoutException {
        Map<String, String> requestHeaders = request.getHeaders();		
		MessageProperties props = new MessageProperties();
		props.setMessageId(getNewMessageId());
		String contentType = request.getHeader("content-type");
		// A blank or absent content-type falls back to application/json.
		if (Strings.isBlank(contentType))contentType = "application/json";
		props.setContentType(contentType); 
		props.getHeaders().put("x-rest-verb", request.getMethod());
		
		URI uriObj;
		try {
			uriObj = new URI(request.getUri());
		} catch (URISyntaxException e) {
			throw new InvokeInvalidRequestException("URISyntaxException for " + request.getUri(), e);
		}
		// Only the path and raw query travel as headers: "/orders/7?expand=items" gives x-rest-uri
		// "/orders/7" and x-rest-querystring "expand=items", and scheme and host are dropped.
		props.getHeaders().put("x-rest-uri", uriObj.getPath());
		if (uriObj.getRawQuery() != null) {
			props.getHeaders().put("x-rest-querystring", uriObj.getRawQuery());
		}
		
        /** adding all additional headers to the AMQP message headers */ 
        requestHeaders.forEach((header,value) -> {
        	props.getHeaders().put(header, value.toString());
        });
        // The correlation ID is the freshly generated message ID.
        props.setCorrelationId(props.getMessageId());
        byte[] messageBody = request.getBody();
        String serviceQueue = requestHeaders.get("x-rest-queue");
        Message msgrequest = new Message (messageBody,props);
        // Spring AMQP's sendAndReceive returns null when no reply arrives in time, which is
        // reported here as InvokeTimeoutException.
        Message message = this.rabbit.getTemplate().sendAndReceive(exchange,serviceQueue,msgrequest);
        if(message == null){
        	throw new InvokeTimeoutException("Failed in getting Response from URI:" + request.getUri());
        }
		return new AMQPServiceResponse(message,message.getBody());
	}

	private synchronized String getNewMessageId() {
		return UUID.randomUUID().toString();		
	}
}
