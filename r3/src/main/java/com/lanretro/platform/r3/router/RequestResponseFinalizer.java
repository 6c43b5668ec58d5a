/*
 * Turns the outcome of one routed request into the HTTP response returned to the caller, and
 * records its metrics and a summary log line. A response arrives either directly through
 * complete(ResponseEntity) or by bridging a RemoteInvokeResult future through
 * complete(RemoteInvokeResult); both paths feed one raw future. addFutureHandling maps any failure
 * on that raw future to an error ResponseEntity, and getResultFuture hands out the mapped future.
 * Cancelling the mapped future cancels the remote call and the raw future too. logEverything reads
 * the route, partition and remote result set earlier, so it must run after those setters and
 * completion.
 */
package com.lanretro.platform.r3.router;

import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.invokers.RemoteInvokeResult;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.util.MicrometerUtil;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RequestUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Collects timing info, accepts and sends result of the request invocation
 */
class RequestResponseFinalizer {
    private static final Logger logger = LoggerFactory.getLogger(RequestResponseFinalizer.class);

    /**
     * Receives the unprocessed outcome; this future is completed by exactly one of the complete
     * overloads, and any later completion attempt is ignored by CompletableFuture.
     */
    private final CompletableFuture<ResponseEntity<?>> rawResponseFuture = new CompletableFuture<>();
    /**
     * Derived from rawResponseFuture in the constructor; it never completes exceptionally except
     * by cancellation, because the handler converts every error into a response.
     */
    private final CompletableFuture<ResponseEntity<?>> finalizedResponseFuture;
    private final long requestSize;
    private R3Route route;
    private R3Partition partition;
    private R3Request request;
    /**
     * Set when the object is constructed, so all reported durations count from the creation of
     * this finalizer, not from when the route was chosen.
     */
    private long startTimeNanos = System.nanoTime();
    private RemoteInvokeResult remoteInvokeResult;
    // 2 MB
    private static long sizeToLog = 2097152L;
    private boolean errorStacktracesEnabled;
    /**
     * Threshold compared against the whole-millisecond response routing time to count out-of-SLO
     * responses.
     */
    private int sloRoutingLatencyMillis;
    private final MeterRegistry meterRegistry;

    RequestResponseFinalizer(R3Request incomingRequest, boolean errorStacktracesEnabled, int sloRoutingLatencyMillis,
                             MeterRegistry meterRegistry) {
        this.request = incomingRequest;
        this.errorStacktracesEnabled = errorStacktracesEnabled;
        this.sloRoutingLatencyMillis = sloRoutingLatencyMillis;
        requestSize = incomingRequest.getContentLength();
        this.meterRegistry = meterRegistry;
        finalizedResponseFuture = addFutureHandling();
        // Only cancellation of the finalized future is acted on here; normal or mapped error
        // completions pass through untouched.
        finalizedResponseFuture.whenComplete((responseEntity, throwable) -> {
            if (throwable instanceof CancellationException) {
                logger.info("canceling the request {}", request.description());
                if (remoteInvokeResult != null) {
                    // The remote result is only present after complete(RemoteInvokeResult), so a
                    // request cancelled before dispatch skips this.
                    remoteInvokeResult.getFuture().cancel(false);
                }
                // By this point the finalized future is already cancelled, so the handler's result
                // for this cancelled raw future is discarded.
                rawResponseFuture.cancel(false);
            }
        });
    }

    CompletableFuture<ResponseEntity<?>> getResultFuture() {
        return finalizedResponseFuture;
    }

    public R3Request getRequest() {
        return request;
    }

    public void setRoute(R3Route route) {
        this.route = route;
    }

    public void setPartition(R3Partition partition) {
        this.partition = partition;
    }

    /**
     * Successful responses pass through unchanged; MessageProcessingError supplies its own
     * response, a TimeoutException becomes 504 with the request id, and every other throwable
     * becomes a 500 carrying the exception, with a stacktrace only when enabled.
     */
    private CompletableFuture<ResponseEntity<?>> addFutureHandling() {
        return rawResponseFuture.handle(
                (responseEntity, e) -> {
                    if (e == null) {
                        return responseEntity;
                    }
                    if (e instanceof MessageProcessingError) {
                        return ((MessageProcessingError) e).intoResponseEntity();
                    } else {
                        logger.error("Error invoking remote service", e);
                        if (e instanceof TimeoutException) {
                            RESTError error = new RESTError.Builder()
                                    .setStatus(HttpStatus.GATEWAY_TIMEOUT)
                                    .setMessage("Timeout waiting for response from the remote service")
                                    .setRequestId(getRequest().getRequestIdString())
                                    .build();
                            return new ResponseEntity(error, error.getStatus());
                        } else {
                            // The developer message is the cause's message, or null when the
                            // throwable has no cause.
                            RESTError restError = new RESTError.Builder()
                                    .setStatus(HttpStatus.INTERNAL_SERVER_ERROR)
                                    .setCode(500)
                                    .setException(e)
                                    .setStacktraceEnabled(errorStacktracesEnabled)
                                    .setMessage(e.toString())
                                    .setDeveloperMessage(e.getCause() == null ? null : e.getCause().getMessage())
                                    .build();
                            return new ResponseEntity(restError, restError.getStatus());
                        }
                    }
                });
    }

    /**
     * Records metrics and one info log line for a finished response; the error text is taken only
     * from non-2xx responses that have a body.
     */
    void logEverything(ResponseEntity<?> responseEntity) {
        String errorMessage = null;
        if (!responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.hasBody()) {
            // A RESTError body prefers its developer message and falls back to its plain message.
            if (responseEntity.getBody() instanceof RESTError) { // the expected response from a service API
                RESTError restError = (RESTError) responseEntity.getBody();
                errorMessage = restError.getDeveloperMessage();
                if (errorMessage == null) {
                    errorMessage = restError.getMessage();
                }
            } else if (responseEntity.getBody() instanceof byte[]) {
                byte[] body = (byte[]) responseEntity.getBody();
                if (responseEntity.getBody() != null && body.length > 0) {
                    try {
                        // Byte bodies are parsed as JSON and the first present key among
                        // developer_message, error_description and message is used, cut to 60
                        // characters; a body that is not JSON leaves the error text null and logs
                        // only at debug.
                        JSONObject jsonObject = new JSONObject(new String(body));
                        errorMessage = RequestUtil.truncateString(jsonObject.optString("developer_message", null), 60);
                        if (errorMessage == null) {
                            errorMessage = RequestUtil.truncateString(jsonObject.optString("error_description", null), 60);
                        }
                        if (errorMessage == null) {
                            errorMessage = RequestUtil.truncateString(jsonObject.optString("message", null), 60);
                        }
                    } catch (Exception e) {
                        logger.debug("error reading JSON from byte[] response, it was \"{}\", can't construct errorMessage for logging", new String(body), e);
                    }
                }
            }
        }
        long durationNanos = calcCurrentDurationNanos();

        // Pairs of tag name and value; a missing partition or route, or any absent header, reports
        // "n/a".
        String[] tags = {
            "protocol", request.getProtocol(),
            "partition", partition != null ? partition.getPartitionId() : "n/a",
            "exchange", route != null ? route.getExchange() : "n/a",
            "async", Boolean.toString(route != null && route.isAsyncRoute()),
            "status", Integer.toString(responseEntity.getStatusCodeValue()),
                "product", request.getHeaderOrDefault("x-epmp-product-id", "n/a"),
                "service", request.getHeaderOrDefault("x-epmp-service-id", "n/a"),
                "servicechain", request.getHeaderOrDefault("x-epmp-xff-chain","n/a"),
                "servicejobcode", request.getHeaderOrDefault("x-epmp-job-code","n/a")
        };
        // These two meters are recorded before tags[1] is overwritten below, so they carry the
        // request protocol.
        meterRegistry.counter("r3.out_rs_total", tags).increment();
        meterRegistry.timer("r3.in_rq_response_time", tags).record(durationNanos, TimeUnit.NANOSECONDS);
        StringJoiner sb = new StringJoiner(" ");
        sb.add(request.description());
        sb.add(String.format("status=%s", responseEntity.getStatusCodeValue()));
        sb.add(String.format("duration=%s", Duration.ofNanos(durationNanos).toMillis()));
        if (partition != null) {
            sb.add(String.format("part=%s", partition.getPartitionId()));
        }
        if (errorMessage != null) {
            sb.add(String.format("err=\"%s\"", errorMessage));
        }
        if (remoteInvokeResult != null) {
            // Index 1 is the value of the "protocol" tag, so every outbound metric below is tagged
            // with the lowercased invoke type in its place.
            tags[1] = remoteInvokeResult.getInvokeType().toLowerCase();
            long responseTimeNanos = remoteInvokeResult.getRemoteResponseDurationNanos();
            meterRegistry.timer("r3.out_rq_response_time", tags).record(responseTimeNanos, TimeUnit.NANOSECONDS);
            long responseRoutingDuration = remoteInvokeResult.calcResponseRoutingDurationNanos();
            meterRegistry.timer("r3.in_rs_route_time", tags).record(responseRoutingDuration, TimeUnit.NANOSECONDS);
            // Duration.toMillis truncates: with a 50 ms threshold, 50.9 ms counts as 50 and is not
            // counted, while 51 ms is.
            if (Duration.ofNanos(responseRoutingDuration).toMillis() > sloRoutingLatencyMillis) {
                meterRegistry.counter("r3.in_rs_oosla_latency", tags).increment();
            }
            sb.add("out="+remoteInvokeResult.getInvokeType());
            // Each entry of the remote logging context is appended as key=value to the log line.
            remoteInvokeResult.getLoggingContext().forEach( (k, v) -> sb.add(k+"="+v));
            long responseSize = remoteInvokeResult.getResponseSize();
            MicrometerUtil.summary(meterRegistry, "r3.in_rs_payload_size", tags).record(responseSize);
            logger.debug("requestSize={} responseSize={}", requestSize, responseSize);
            // Sizes appear in the info line only when their sum exceeds 2 MB; for example 1.5 MB
            // of request plus 1 MB of response totals 2.5 MB and is logged.
            if ((requestSize + responseSize) > sizeToLog) {
                sb.add(String.format("requestSize=%d responseSize=%d", requestSize, responseSize));
            }
            sb.add(String.format("upstreamDuration=%s",
                    Duration.ofNanos(remoteInvokeResult.getRemoteResponseDurationNanos()).toMillis()));
        }
        logger.info(sb.toString());
    }

    /**
     * Elapsed nanoseconds since construction, measured against the monotonic clock.
     */
    public long calcCurrentDurationNanos() {
        return System.nanoTime() - startTimeNanos;
    }

    /**
     * Keeps the remote result for cancellation and logging, then forwards its future's value or
     * throwable into the raw future once it finishes.
     */
    void complete(@NotNull RemoteInvokeResult remoteInvokeResult) {
        this.remoteInvokeResult = remoteInvokeResult;
        this.remoteInvokeResult.getFuture().whenComplete((responseEntity, throwable) -> {
            if (throwable != null) {
                rawResponseFuture.completeExceptionally(throwable);
            } else {
                rawResponseFuture.complete(responseEntity);
            }
        });
    }

    /**
     * Completes directly without a remote call; logEverything then skips every outbound metric
     * because no remote result is stored.
     */
    public void complete(ResponseEntity<?> responseEntity) {
        rawResponseFuture.complete(responseEntity);
    }
}
