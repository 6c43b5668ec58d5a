/*
 * Consumes service request messages from AMQP, routes them through RestRequestRouter and sends the
 * answer to the message's replyTo address with the caller's correlation ID. A message without
 * replyTo is dropped and counted, since no answer can be delivered. A message that cannot be
 * parsed gets a 400 reply, and an exception thrown while starting the route gets a 500 reply. Both
 * of those replies are sent on the listener thread. A routed response is converted into a message
 * when it becomes ready, and is then sent on the task executor with the logging context carried
 * over, after which its logs and metrics are recorded.
 */
package com.lanretro.platform.r3.amqp;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.r3.config.R3_epmp_i;
import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.router.R3Request;
import com.lanretro.platform.r3.router.RestRequestRouter;
import com.lanretro.platform.r3.router.RoutingResponse;
import com.lanretro.platform.r3.util.MicrometerUtil;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RequestUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class ServiceRequestListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(ServiceRequestListener.class);

    private final RabbitTemplate rabbitTemplate;
    private final RestRequestRouter restRequestRouter;
    private final R3_epmp_i r3Config;
    private final TaskExecutor executor;
    private final MeterRegistry meterRegistry;

    /**
     * Shared routing options for every AMQP request: no redirects to other sites, no HTTP-routable
     * check, no gzip decompression, and a token hook that does nothing.
     */
    private static final RestRequestRouter.RoutingOptions ROUTING_OPTIONS = new RestRequestRouter.RoutingOptions() {
        @Override
        public boolean mayRedirectToOtherSites() {
            return false;
        }

        @Override
        public boolean shouldCheckHttpRoutable() {
            return false;
        }

        @Override
        public boolean mayDecompressGzip() {
            return false;
        }

        @Override
        public void hookOnTokenPopulated(final R3Request r3request, final String partitionId) {
        }
    };

    public ServiceRequestListener(final RabbitTemplate rabbitTemplate,
                                  final RestRequestRouter restRequestRouter,
                                  final R3_epmp_i r3Config,
                                  final TaskExecutor executor,
                                  final MeterRegistry meterRegistry) {
        this.restRequestRouter = restRequestRouter;
        this.r3Config = r3Config;
        this.executor = executor;
        this.rabbitTemplate = rabbitTemplate;
        this.meterRegistry = meterRegistry;
    }

    @AccessLogging(processSessionId = true)
    @Override
    public void onMessage(final Message requestMessage) {
        // Counted before any validation, so the total includes messages dropped or rejected below.
        meterRegistry.counter("r3.in_rq_total", MicrometerUtil.PROTOCOL_AMQP).increment();
        String replyTo = requestMessage.getMessageProperties().getReplyTo();
        if (replyTo == null || replyTo.isEmpty()) {
            logger.warn("replyTo is empty in the message, discarding");
            if (logger.isDebugEnabled()) {
                // The whole message is logged only at debug level.
                logger.debug("message with empty replyTo was {}", requestMessage);
            }
            meterRegistry.counter("r3.in_rq_drop_bad",
                MicrometerUtil.addTags(MicrometerUtil.PROTOCOL_AMQP, "reason", "missing_replyto")).increment();
            return;
        }
        IncomingAMQPRequest request;
        try {
            request = new IncomingAMQPRequest(requestMessage);
        } catch (Exception e) {
            logger.error("Unhandled exception reading the request message", e);
            meterRegistry.counter("r3.in_rq_drop_bad",
                MicrometerUtil.addTags(MicrometerUtil.PROTOCOL_AMQP, "reason", e.getMessage())).increment();
            Message errorResponseMessage = new MessageProcessingError(new RESTError.Builder()
                .setStatus(HttpStatus.BAD_REQUEST)
                .setException(e)
                .setStacktraceEnabled(r3Config.getStacktraceEnabled())
                .setMessage("Bad request parameters: " + e.toString())
                .build())
                .intoMessage();
            // If possible, maintain the caller's correlation ID
            errorResponseMessage.getMessageProperties().setCorrelationId(
                requestMessage.getMessageProperties().getCorrelationId());
            // This error reply is sent synchronously on the listener thread, unlike routed
            // replies, which go through the executor.
            rabbitTemplate.send(replyTo, errorResponseMessage);

            return; // Request is not parsable; can't do anything about it.
        }

        try {
            // route returns a handle whose callback later receives either a response entity or a
            // throwable.
            final RoutingResponse routingResponse = restRequestRouter.route(request, ROUTING_OPTIONS);
            routingResponse.onResponseReady((responseEntity, throwable) -> {
                Message responseMessage;
                if (throwable != null) {
                    logger.error("Unhandled exception", throwable);
                    responseMessage = new MessageProcessingError(new RESTError.Builder()
                        .setStatus(HttpStatus.INTERNAL_SERVER_ERROR)
                        .setMessage(throwable.toString())
                        .setException(throwable)
                        .setStacktraceEnabled(r3Config.getStacktraceEnabled())
                        .build())
                        .intoMessage();
                } else {
                    try {
                        // The buffer limit caps how much of a streaming body is read into memory.
                        // Exceeding it raises EntityTooLargeException, which becomes its own error
                        // reply, while an IOException becomes a 400 reply.
                        responseMessage = responseEntityIntoMessage(responseEntity,
                            r3Config.getResponseBufferLimitBytes());
                    } catch (IOException exc) {
                        responseMessage = MessageProcessingError.make400FromThrowable(exc,
                            r3Config.getStacktraceEnabled()).intoMessage();
                    } catch (EntityTooLargeException tooLarge) {
                        responseMessage = MessageProcessingError.makeFromEntityTooLargeException(
                            tooLarge, r3Config.getStacktraceEnabled()).intoMessage();
                    }
                }
                // If possible, maintain the caller's correlation ID
                responseMessage.getMessageProperties().setCorrelationId(
                    requestMessage.getMessageProperties().getCorrelationId());
                // An effectively final copy is needed so the executor lambda can capture the
                // chosen message.
                Message finalMessage = responseMessage;

                // The MDC is thread-local; copy it so the executor thread can log with the same context.
                final Map<String, String> mdcCopy = MDC.getCopyOfContextMap();

                executor.execute(() -> {
                    if (mdcCopy != null) {
                        MDC.setContextMap(mdcCopy);
                    }
                    try {
                        rabbitTemplate.send(replyTo, finalMessage);
                    } catch (Exception sendException) {
                        logger.error("Unhandled exception sending response to rabbit", sendException);
                        // A failed send is counted and logged but not retried, so the caller
                        // receives no reply.
                        meterRegistry.counter("r3.in_rs_oosla_failure", MicrometerUtil.PROTOCOL_AMQP).increment();
                    } finally {
                        // The finally block records logs and metrics even when the send fails. It
                        // then clears the MDC so the pooled executor thread does not carry this
                        // request's context into its next task.
                        routingResponse.recordLogsMetricsAndTraces(responseEntity);
                        MDC.clear();
                    }
                });
            });
        } catch (Exception e) {
            logger.error("Unhandled exception", e);
            // Tags alternate key and value: protocol "amqp", status "500", and reason set to the
            // exception's simple class name.
            String[] tags = new String[]{"protocol", request.getProtocol(), "status",
                Integer.toString(HttpStatus.INTERNAL_SERVER_ERROR.value()), "reason", e.getClass().getSimpleName()};
            meterRegistry.counter("r3.in_rq_internal_error", tags).increment();
            meterRegistry.counter("r3.in_rq_oosla_failure", tags).increment();
            Message responseMessage = MessageProcessingError.make500FromThrowable(e, r3Config.getStacktraceEnabled())
                                        .intoMessage();
            // If possible, maintain the caller's correlation ID
            responseMessage.getMessageProperties().setCorrelationId(
                requestMessage.getMessageProperties().getCorrelationId());
            rabbitTemplate.send(replyTo, responseMessage);
        }
    }

    private static Message responseEntityIntoMessage(final ResponseEntity<?> r,
                                                     final long streamingLimit) throws IOException,
        EntityTooLargeException {
        MessageProperties props = new MessageProperties();

        // Propagate all response headers, using the first value of each.
        r.getHeaders().forEach((k, v) -> props.setHeader(k, v.get(0)));

        // Put the status code into the status and x-rest-status headers.
        props.getHeaders().put("status", r.getStatusCodeValue());
        props.getHeaders().put("x-rest-status", Integer.toString(r.getStatusCodeValue()));

        // A null body yields a message with an empty body.
        byte[] bodyBytes = new byte[0];
        Object body = r.getBody();
        if (body != null) {
            // A byte array body is used as is, without copying.
            if (body instanceof byte[]) {
                bodyBytes = (byte[]) body;
            } else if (body instanceof RESTError) {
                bodyBytes = ((RESTError) body).toJSONString().getBytes(StandardCharsets.UTF_8);
            } else if (body instanceof String) {
                bodyBytes = ((String) body).getBytes(StandardCharsets.UTF_8);
            } else if (body instanceof StreamingResponseBody) {
                // A streaming body is run into a buffer bounded by streamingLimit. Going over the
                // limit throws EntityTooLargeException to the caller.
                bodyBytes = RequestUtil.readStreamingResponseBodyIntoByteArrayWithLimit(
                    (StreamingResponseBody) body, streamingLimit);
            } else {
                // Any other body type fails with an unchecked exception.
                throw new RuntimeException(String.format("don't know how to convert %s into byte[]", body.getClass()));
            }
        }
        // No content type is set here unless the response headers supplied one, unlike
        // MessageBuilder.buildMessage.
        return new Message(bodyBytes, props);
    }
}
