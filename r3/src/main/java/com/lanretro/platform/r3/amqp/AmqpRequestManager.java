/*
 * Tracks outstanding AMQP request/reply exchanges by ID, each holding the caller's
 * CompletableFuture, a pending timeout task and a snapshot of the caller's MDC logging context.
 * add registers a future and schedules a task that fails it with a TimeoutException once the given
 * duration has passed. complete and completeExceptionally resolve the future when a reply or an
 * error arrives. Each of the three paths removes the entry from the concurrent map before acting,
 * so only the first one to find it resolves the future, and later paths just log. A gauge reports
 * how many entries are currently waiting.
 */
package com.lanretro.platform.r3.amqp;

import com.codahale.metrics.Gauge;
import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.partition.R3BrokerPartition;
import com.lanretro.platform.r3.util.MDCUtil;
import com.lanretro.platform.r3.util.MicrometerUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.scheduling.TaskScheduler;

public class AmqpRequestManager {

    private static final Logger logger = LoggerFactory.getLogger(AmqpRequestManager.class);

    /**
     * Per-request state. The MDC copy is taken at construction, on the thread that calls add, so
     * that log lines written later by the scheduler or reply thread carry the caller's context.
     */
    private class RequestInFlight {
        private ScheduledFuture<?> timeoutScheduledFuture;
        private CompletableFuture<Message> responseFuture;
        private Map mdcMap;

        private RequestInFlight(CompletableFuture<Message> responseFuture) {
            this.mdcMap = MDC.getCopyOfContextMap();
            this.responseFuture = responseFuture;
        }
    }

    private final ConcurrentHashMap<String, RequestInFlight> requestsInFlight = new ConcurrentHashMap<>();
    private final TaskScheduler scheduler;
    private final MeterRegistry meterRegistry;



    /**
     * The partition is used only to build the gauge name. For example, a vhost "v1" gives
     * "requestsInFlight.v1-gauge".
     */
    public AmqpRequestManager(
        Metrics metrics,
        R3BrokerPartition r3BrokerPartition,
        TaskScheduler scheduler,
        MeterRegistry meterRegistry
    ) {
        this.scheduler = scheduler;
        this.meterRegistry = meterRegistry;
        // The gauge reads the live map size, so it reports requests currently awaiting a reply on
        // this partition's vhost. A gauge left by an earlier manager of the same vhost is replaced.
        final String gaugeName = "requestsInFlight." + r3BrokerPartition.getvHost() + "-gauge";
        metrics.remove(gaugeName);
        metrics.register(gaugeName, (Gauge<Integer>) requestsInFlight::size);
    }

    public void add(String requestId, final CompletableFuture<Message> responseFuture, Duration timeout) {
        RequestInFlight mapValue = new RequestInFlight(responseFuture);
        // The entry is stored before the timeout is scheduled, so the timeout task always has an
        // entry to look for. An existing entry with the same ID is replaced, and the earlier
        // timeout task still removes whatever entry is stored under that ID when it fires.
        requestsInFlight.put(requestId, mapValue);
        // Set timeout so if we don't get a response from AMQP, we will eventually fail the request.
        ScheduledFuture<?> scheduledFuture = scheduler.schedule(
            () -> {
                // remove rather than get makes this task compete atomically with complete and
                // completeExceptionally. Whichever removes the entry first is the only one to
                // resolve the future.
                RequestInFlight requestInFlight = requestsInFlight.remove(requestId);
                if (requestInFlight != null) {
                    // The scheduler thread has no logging context of its own, so the caller's
                    // snapshot is restored before logging the timeout.
                    MDC.setContextMap(requestInFlight.mdcMap);
                    logger.debug("timing out request {}", requestId);
                    TimeoutException timeoutEx = new TimeoutException(String.format(
                        "request %s timed out, did not receive a response from AMQP", requestId));
                    requestInFlight.responseFuture.completeExceptionally(timeoutEx);
                }
            },
            Instant.now().plus(timeout)
        );
        // The task handle is kept so that a reply or error can cancel the pending timeout.
        mapValue.timeoutScheduledFuture = scheduledFuture;
    }

    public void complete(String correlationId, Message responseMessage) {
        RequestInFlight requestInFlight = requestsInFlight.remove(correlationId);
        if (requestInFlight != null) {
            MDC.setContextMap(requestInFlight.mdcMap);
            // cancel(false) does not interrupt a timeout task that is already running. Such a task
            // has already found the map without this entry, so it does nothing.
            requestInFlight.timeoutScheduledFuture.cancel(false);
            requestInFlight.responseFuture.complete(responseMessage);
        } else {
            // No stored context exists for an unknown ID, so the logging context is rebuilt from
            // the reply's own headers.
            MDCUtil.setMDCContextFromHeaders(responseMessage.getMessageProperties().getHeaders());
            logger.warn("can't find request {} in map", correlationId);
            // Counts replies whose ID is no longer tracked, typically because the timeout already
            // removed and failed the request.
            meterRegistry.counter("r3.in_rs_after_timeout", MicrometerUtil.PROTOCOL_AMQP).increment();
        }
    }

    public void completeExceptionally(String id, MessageProcessingError ex) {
        RequestInFlight requestInFlight = requestsInFlight.remove(id);
        if (requestInFlight != null) {
            MDC.setContextMap(requestInFlight.mdcMap);
            requestInFlight.timeoutScheduledFuture.cancel(false);
            requestInFlight.responseFuture.completeExceptionally(ex);
        } else {
            // Unlike complete, an unknown ID here is only logged, not counted.
            logger.warn("can't find request {} in map", id);
        }
    }

}
