/*
 * Handles route-control traffic on the message broker for one router instance.
 * broadcastRoutingInformationRequest announces this instance on the broadcast exchange, and
 * onMessage receives JSON commands that add or remove service routes in the shared ExchangeMap or
 * invalidate customer domains through the R3PartitionManager. Register and invalidate commands
 * carry an optional target instance id and are ignored when it names another instance, while
 * unregister commands apply regardless. Malformed JSON is logged and dropped rather than thrown
 * back to the listener container.
 */
package com.lanretro.platform.r3.route;

import com.lanretro.platform.r3.partition.R3PartitionManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class RouteMapListener implements MessageListener {

	private final static Logger logger = LoggerFactory.getLogger(RouteMapListener.class);

	private final ConnectionFactory connectionFactory;
	/**
	 * Identifies this instance in the outgoing announcement header and when matching the
	 * targetr3instanceid field of incoming commands.
	 */
	private final String serviceInstanceId;
	private final Exchange broadcastExchange;
	private final ExchangeMap exchangeMap;
	/**
	 * Passed to SimpleRetryPolicy as the maximum number of send attempts, so a value of 3 allows
	 * the first try plus two retries.
	 */
	private final Integer rabbitTemplateRetryCount;
	private final R3PartitionManager partitionManager;

	public RouteMapListener(final ConnectionFactory connectionFactory,
	                        final String serviceInstanceId,
	                        final Exchange broadcastExchange,
	                        final ExchangeMap exchangeMap,
	                        final int rabbitTemplateRetryCount,
                            R3PartitionManager partitionManager) {
		this.connectionFactory = connectionFactory;
		this.serviceInstanceId = serviceInstanceId;
		this.broadcastExchange = broadcastExchange;
		this.exchangeMap = exchangeMap;
		this.rabbitTemplateRetryCount = rabbitTemplateRetryCount;
		this.partitionManager = partitionManager;
	}

	public void broadcastRoutingInformationRequest() {
		// A fresh RetryTemplate and RabbitTemplate are built on each call; only AmqpException
		// triggers a retry, and ExponentialBackOffPolicy defaults space out the attempts.
		RetryTemplate retryTemplate = new RetryTemplate();
		SimpleRetryPolicy simpleRetryPolicy = new SimpleRetryPolicy(this.rabbitTemplateRetryCount, Collections.singletonMap((Class<? extends Throwable>) AmqpException.class, true));
		retryTemplate.setRetryPolicy(simpleRetryPolicy);
		retryTemplate.setBackOffPolicy(new ExponentialBackOffPolicy());
		RabbitTemplate rabbitTemplate = new RabbitTemplate(this.connectionFactory);
		DefaultMessagePropertiesConverter converter = new DefaultMessagePropertiesConverter();
		rabbitTemplate.setMessagePropertiesConverter(converter);
		rabbitTemplate.setRetryTemplate(retryTemplate);
        // The announcement travels entirely in headers with an empty body, sent to the broadcast
        // exchange with an empty routing key.
        MessageProperties props = new MessageProperties();
        props.setHeader("r3_command","r3_onnewr3instance");
        props.setHeader("r3_instanceid", this.serviceInstanceId);
		rabbitTemplate.send(this.broadcastExchange.getName(), "",
				new Message(new byte[0], props));
		logger.warn("Requesting services to register routes.");
	}

	@Override
	public void onMessage(final Message msg) {
		final MessageProperties props = msg.getMessageProperties();
		// Anything other than exactly application/json is logged and discarded before parsing.
		if (!props.getContentType().equals("application/json")) {
			logger.warn("Unsupported content type: " + props.getContentType());
			return;
		}

		try {
			// A missing command field or unparseable body raises JSONException, which is caught
			// below so the message is logged and dropped.
			JSONObject body = new JSONObject(new String(msg.getBody(), StandardCharsets.UTF_8));
			switch (body.getString("command")) {
				case ("registerroutes"):
					this.onRegisterRoutes_Command(body);
					break;
				case ("unregisterroutes"):
					this.onUnregisterRoutes_Command(body);
					break;
				case ("invalidatecustomers"):
					this.onInvalidateCustomerDomain_Command(body);
					break;
				default:
					logger.error("Unknown command: " + body.getString("command"));
					break;
			}
		} catch (JSONException e) {
			logger.warn("Error parsing JSON body", e);
		}

	}

	private void onRegisterRoutes_Command(final JSONObject input) throws JSONException {
		// A missing target means every instance applies the routes; a target naming another
		// instance returns early, so target "b" arriving at instance "a" is skipped.
		String target = input.optString("targetr3instanceid",null);
		if (null == target) {
			// we're going to check to make sure the target was null or its our name...
		}
		else if (!target.equals(this.serviceInstanceId)) {
		    return;
        }

		this.exchangeMap.onAddServiceRoutes(input.getJSONArray("routes"), input.getString("instanceid"));
	}

	private void onUnregisterRoutes_Command(final JSONObject input) throws JSONException {
		// Unlike registration, no target check is made here, so every receiving instance removes
		// the listed routes.
		this.exchangeMap.onRemoveServiceRoutes(input.getJSONArray("routes"), input.getString("instanceid"));
	}

	private void onInvalidateCustomerDomain_Command(final JSONObject input) throws JSONException {
		String target = input.optString("targetr3instanceid",null);
		if (null == target) {
			// we're going to check to make sure the target was null or its our name...
		}
		else if (!target.equals(this.serviceInstanceId)) {
			return;
		}
		// Each element must carry customerid and domainid; sessionid is read from the top-level
		// command and defaults to an empty string.
		JSONArray customers = input.getJSONArray("customers");
		if (customers != null ) {
			// Entries are handled in order, so a malformed entry stops the loop after earlier
			// entries were already invalidated, and the error is logged instead of propagated.
			try {
				for (int i = 0; i < customers.length(); i++) {
					JSONObject customerDomain = customers.getJSONObject(i);
					this.partitionManager.invalidateCustomerDomain(customerDomain.getString("customerid"), customerDomain.getString("domainid"), input.optString("sessionid", ""));
				}
			} catch (JSONException je) {
				logger.error("Invalid payload for command: {}, payload: {}, error: {}",new Object[]{ input.getString("command"),input.toString(),je.getMessage()});
			}
		}

	}

}
