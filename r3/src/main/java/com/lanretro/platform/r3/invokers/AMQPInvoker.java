/*
 * Forwards an HTTP-style request to a partition's AMQP broker and turns the reply into a Spring
 * response. invoke builds the message, registers a future under a fresh request id with the
 * partition's broker container, and then publishes to the route's exchange. The reply, timeout or
 * error completes that future, whose callback converts the reply or counts the failure and
 * completes the RemoteInvokeResult. Async routes get an immediate 202 instead of waiting for the
 * reply.
 */
package com.lanretro.platform.r3.invokers;

import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.config.R3_epmp_i;
import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.request.AbstractRequest;
import com.lanretro.platform.r3.request.IRequest;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.util.RequestUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class AMQPInvoker {
    private static final Logger logger = LoggerFactory.getLogger(AMQPInvoker.class);
    private final R3_epmp_i r3Config;
    private final MeterRegistry meterRegistry;

    public AMQPInvoker(final R3_epmp_i r3Config, final MeterRegistry meterRegistry) {
        this.r3Config = r3Config;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Failures while building the message, such as a body over the buffer limit, are thrown before
     * anything is registered or sent.
     */
    public RemoteInvokeResult invoke(final IRequest request, final R3Route route, final R3Partition partition, final Duration timeout) throws IOException, AmqpException, EntityTooLargeException {
        RemoteInvokeResult result = new RemoteInvokeResult("AMQP");

        // The same id becomes the message id, the correlation id, the CorrelationData id and the
        // key of the pending-reply registration, which is how a reply is matched to this request.
        String requestId = Identifiers.newUrlSafeBase64Id();
        result.addLogContext("requestId", requestId);
        result.addLogContext("exchange", route.getExchange());

        Message msg = buildMessageFromRequest(request, requestId, route, timeout, partition.getBrokerPartitionContainer().getResponseQueueName(), r3Config.getRequestBufferLimitBytes());

        CompletableFuture<Message> messageFuture = new CompletableFuture<>();

        // MDC is thread-local and the callback runs on whichever thread completes the future, so
        // the caller's logging context is captured here for the callback to restore.
        Map<String, String> mdcCopy = MDC.getCopyOfContextMap();

        // process message received from AMQP
        messageFuture.whenComplete((message, e) -> {
            MDC.setContextMap(mdcCopy);
            if (e != null) {
                // Tags are name/value pairs: protocol, partition, exchange and whether the route
                // is async.
                String[] tags = {"protocol", "amqp", "partition", partition.getPartitionId(), "exchange", route.getExchange(), "async", Boolean.toString(route.isAsyncRoute())};
                // Timeouts and other failures are counted apart, but both complete the result
                // exceptionally.
                if (e instanceof TimeoutException) {
                    // out times out
                    meterRegistry.counter("r3.out_rq_timeout", tags).increment();
                } else {
                    // out error
                    meterRegistry.counter("r3.out_rq_error", tags).increment();
                }
                result.completeExceptionally(e);
                return;
            }

            ResponseEntity<byte[]> responseEntity;
            try {
                // Any failure to convert the reply surfaces here, and only
                // IllegalArgumentException gets special handling.
                responseEntity = responseMessageIntoSpringResponseEntity(message);
            } catch (IllegalArgumentException exc) {
                // A malformed reply, such as one with no usable x-rest-status, becomes a 502
                // carrying the error text rather than an exceptional completion.
                result.complete(ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                        .body("invalid response from AMQP: " + exc.toString()));
                return;
            } catch (Exception exc) {
                result.completeExceptionally(exc);
                return;
            }

            // The reply body length is recorded, or -1 when the body is null.
            result.complete(responseEntity, message.getBody() == null ? -1L : message.getBody().length);
        });

        // pre-register our request id
        partition.getBrokerPartitionContainer().addRequest(requestId, messageFuture, timeout);

        logger.debug("{} Message with properties:{} is being sent to exchange:{}, partition id:{}, vhost:{}, address:{}", route.isAsyncRoute() ? "Async" : "Sync", msg.getMessageProperties(), route.getExchange(), partition.getPartitionId(), partition.getBrokerPartition().getvHost(), partition.getBrokerPartition().getAddresses());

        // The future was registered before this send, so a reply that arrives at once still finds
        // it; CorrelationData carries the same id with the publish.
        CorrelationData correlationData = new CorrelationData();
        correlationData.setId(requestId);

        // send message; the response completes the registered future
        partition.getBrokerPartitionContainer().getRabbitTemplate().send(route.getExchange(), "", msg, correlationData);

        // The remote timer starts only after the send call has returned.
        result.startRemoteResponseTimer();

        // Async callers get 202 with an empty JSON body without waiting for any reply.
        if (route.isAsyncRoute()) {
            result.complete(ResponseEntity.accepted().contentType(MediaType.APPLICATION_JSON).body(""));
        }

        return result;
    }

    public static Message buildMessageFromRequest(final IRequest request, final String requestId, final R3Route r3Route,
                                                  final Duration timeout, final String replyQueueName,
                                                  final int requestBufferLimitBytes) throws IOException, EntityTooLargeException {
        MessageProperties messageProperties = new MessageProperties();
        // headers first
        request.getHeaders().forEach((k, v) -> {
            // Hop-by-hop headers are matched in lower case and dropped, and for a header with
            // several values only the first is forwarded.
            if (RequestUtil.HOP_BY_HOP_HEADERS.contains(k.toLowerCase())) {
                return; // skip
            }
            messageProperties.setHeader(k, v.get(0));
        });

        // Path and method travel as headers, since an AMQP message has no request line.
        messageProperties.setHeader("x-rest-uri", request.getPathWithoutQuery());
        messageProperties.setHeader("x-rest-verb", request.getMethod());

        String origAccept = request.getHeader("Accept");
        String epmpAccept = request.getHeader("x-rest-accept");
        // A caller's own x-rest-accept, already copied with the headers, wins; otherwise Accept:
        // application/json yields x-rest-accept: application/json.
        if (epmpAccept == null && origAccept != null) {
            messageProperties.setHeader("x-rest-accept", origAccept);
        }

        messageProperties.setCorrelationId(requestId);
        messageProperties.setMessageId(requestId);
        messageProperties.setTimestamp(new Date());

        // Async messages persist, never expire and expect no reply; sync messages expire after the
        // timeout, so 30 seconds gives "30000", and reply to the partition's response queue.
        if (r3Route.isAsyncRoute()) {
            messageProperties.setExpiration(null); // no expiration for async messages
            messageProperties.setDeliveryMode(MessageDeliveryMode.PERSISTENT); // persist async messages
            messageProperties.setReplyTo(null);
        } else {
            messageProperties.setExpiration(Long.toString(timeout.toMillis()));
            messageProperties.setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT);
            messageProperties.setReplyTo(replyQueueName);
        }

        if (r3Route.getPathParams() != null) {
            messageProperties.setHeader("x-rest-pathparams", r3Route.getPathParams());
        }

        // forward content-type (and content-encoding if it exists)
        String contentTypeString = request.getHeader("Content-Type");
        // Content-Encoding is forwarded only with a non-empty Content-Type, and it may be null.
        if (contentTypeString != null && !contentTypeString.isEmpty()) {
            messageProperties.setContentType(contentTypeString);
            messageProperties.setContentEncoding(request.getHeader("Content-Encoding"));
        }

        // query parameters and query string go into custom legacy headers
        Map<String, String> legacyHeaders = generateQueryParamsAndQueryStringLegacyHeaders(request);
        // These go in after the copied headers, so a computed x-rest-querystring replaces one the
        // client sent.
        legacyHeaders.forEach(messageProperties::setHeader);

        byte[] messageBodyBytes = request.getBodyAsBytes(requestBufferLimitBytes);

        // The request must be an AbstractRequest or this cast throws ClassCastException; a
        // URL-encoded body is dropped and sent as an empty body.
        if (((AbstractRequest)request).isUrlEncoded()) {
            //if the payload was url encoded, we are converting the payload into legacy headers.
            messageBodyBytes = null;
        }
        // A null body is sent as an empty byte array.
        return new Message(messageBodyBytes == null ? new byte[0] : messageBodyBytes, messageProperties);
    }

    /**
     * Adds the given query parameters from the request as a dedicated json array to the headers.
     *
     * @param request The request from the client.
     * @return The headers based on the query parameters.
     */
    public static Map<String, String> generateQueryParamsAndQueryStringLegacyHeaders(final IRequest request) {
        Map<String, String> resultHeaders = new HashMap<>();
        Map<String, Collection<String>> resultParameters = new LinkedHashMap<>();

        String existingQueryString = request.getQueryString();
        // A client-supplied x-rest-queryparams is already on the message from the header copy, so
        // the early return below leaves it untouched.
        String existingQueryParams = request.getHeader("x-rest-queryparams");

        if (existingQueryString != null && !existingQueryString.isEmpty()) {
            resultHeaders.put("x-rest-querystring", existingQueryString);
        }

        if (existingQueryParams != null) {
            return resultHeaders;
        }

        // using parameter map as the parameter values are already decoded.
        request.getParameterMap().forEach(resultParameters::put);

        if (resultParameters.size() > 0) {
            resultHeaders.put("x-rest-queryparams", RequestUtil.toJsonArrayString(resultParameters));
        }

        return resultHeaders;
    }

    public static ResponseEntity<byte[]> responseMessageIntoSpringResponseEntity(final Message message) {
        HttpHeaders headers = new HttpHeaders();
        // Every AMQP header becomes an HTTP header through toString, x-rest-status included.
        message.getMessageProperties().getHeaders().forEach((k, v) -> {
            headers.set(k, v.toString());
        });

        // copy content type and content encoding from their message properties if not already set as headers
        String contentType = message.getMessageProperties().getContentType();
        String contentEncoding = message.getMessageProperties().getContentEncoding();

        if (contentType != null && !headers.containsKey("Content-Type")) {
            headers.set("Content-Type", contentType);
        }
        // A content encoding of utf-8, in any case, is never copied into Content-Encoding.
        if (contentEncoding != null && !headers.containsKey("Content-Encoding") &&
                !contentEncoding.equalsIgnoreCase("utf-8")) {
            headers.set("Content-Encoding", contentEncoding);
        }

        int responseStatus;
        try {
            // A missing header throws NullPointerException and "abc" throws NumberFormatException;
            // both become the IllegalArgumentException that invoke turns into a 502.
            responseStatus = Integer.parseInt(message.getMessageProperties().getHeaders().get("x-rest-status").toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse response status header as integer");
        }

        // HttpStatus.valueOf also throws IllegalArgumentException for a code it does not define,
        // such as 299, which leads to the same 502.
        return new ResponseEntity<>(message.getBody(), headers, HttpStatus.valueOf(responseStatus));
    }
}
