/*
 * Receives AMQP reply messages, counts each one, and hands it to the AmqpRequestManager under its
 * correlation id. Replies that lack properties or a correlation id are logged, counted on a
 * separate metric and dropped.
 */
package com.lanretro.platform.r3.request;

import com.lanretro.platform.r3.amqp.AmqpRequestManager;
import com.lanretro.platform.r3.commons.metrics.annotation.MeasureDuration;
import com.lanretro.platform.r3.util.MicrometerUtil;

import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.MessageProperties;

/**
 * ServiceResponseListener class.
 */
public class ServiceResponseListener implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(ServiceResponseListener.class);

    private final AmqpRequestManager amqpRequestManager;
    private final MeterRegistry meterRegistry;

    public ServiceResponseListener(final AmqpRequestManager amqpRequestManager, MeterRegistry meterRegistry) {
        this.amqpRequestManager = amqpRequestManager;
        this.meterRegistry = meterRegistry;
    }

    @MeasureDuration(name = "duration.responseProcessing-timer")
    public void onMessage(Message responseMessage) {
        // counts every incoming AMQP response
        meterRegistry.counter("r3.in_rs_total", MicrometerUtil.PROTOCOL_AMQP).increment();

        MessageProperties messageProperties = responseMessage.getMessageProperties();
        // Clears diagnostic context left on this listener thread by earlier work, so log lines
        // here do not carry another message's values.
        MDC.clear();
        String correlationId;
        // correlationId is assigned only when the properties exist, and the short-circuit keeps
        // the null check from dereferencing missing properties.
        if (messageProperties == null || (correlationId = messageProperties.getCorrelationId()) == null) {
            logger.error("No correlation Id present for response message (discarded)");
            // counter used to count responses discarded because we had no correlation ID
            meterRegistry.counter(
                    "r3.in_rs_drop_missing_correlation_id", MicrometerUtil.PROTOCOL_AMQP).increment();
            return;
        }

        // Only messages with a correlation id reach this hand-off.
        amqpRequestManager.complete(correlationId, responseMessage);
    }
}
