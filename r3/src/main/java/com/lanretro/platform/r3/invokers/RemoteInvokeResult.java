/*
 * Holds the future a caller waits on for a remote response, along with timing, response size and a
 * logging context. The invoker calls startRemoteResponseTimer after sending, and complete or
 * completeExceptionally stamp the receive time, so the remote duration means something only after
 * both have run.
 */
package com.lanretro.platform.r3.invokers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.http.ResponseEntity;

public class RemoteInvokeResult
{

    private long requestSentTimeNanos;
    private long responseReceivedTimeNanos;
    /**
     * -1 marks an unknown size and stays so when the single-argument complete is used.
     */
    private long responseSize = -1;
    private String invokeType;
    private CompletableFuture<ResponseEntity<?>> future = new CompletableFuture<>();
    private Map<String, String> loggingContext = new LinkedHashMap<>();

    RemoteInvokeResult(String type) {
        this.invokeType = type;
    }

    public CompletableFuture<ResponseEntity<?>> getFuture() {
        return future;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void addLogContext(String key, String value) {
        this.loggingContext.put(key, value);
    }

    public Map<String, String> getLoggingContext() {
        return loggingContext;
    }

    public void startRemoteResponseTimer() {
        this.requestSentTimeNanos = System.nanoTime();
    }

    public long getRemoteResponseDurationNanos() {
        return this.responseReceivedTimeNanos - this.requestSentTimeNanos;
    }

    /**
     * Measures time spent after the response arrived, so it should be read only once the result
     * has completed.
     */
    public long calcResponseRoutingDurationNanos() {
        return System.nanoTime() - this.responseReceivedTimeNanos;
    }

    public void complete(ResponseEntity<?> responseEntity) {
        complete(responseEntity, -1);
    }

    /**
     * Fields are set before the future completes so code chained on the future sees the new time
     * and size. Each call overwrites them, even when the future was already completed.
     */
    public void complete(ResponseEntity<?> responseEntity, long responseSize) {
        this.responseReceivedTimeNanos = System.nanoTime();
        this.responseSize = responseSize;
        this.future.complete(responseEntity);
    }

    public void completeExceptionally(Throwable t) {
        this.responseReceivedTimeNanos = System.nanoTime();
        this.future.completeExceptionally(t);
    }

    public long getResponseSize() {
        return responseSize;
    }
}
