/*
 * Adapts a RequestResponseFinalizer to RoutingResponse by delegating each operation to its result
 * future or its logging.
 */
package com.lanretro.platform.r3.router;

import java.util.function.BiConsumer;

import org.springframework.http.ResponseEntity;

public class RoutingResponseImpl implements RoutingResponse {

    private final RequestResponseFinalizer finalizer;

    RoutingResponseImpl(RequestResponseFinalizer finalizer) {
        this.finalizer = finalizer;
    }

    @Override
    public void cancel() {
        // Cancels the shared result future; passing false means no running work is asked to be
        // interrupted.
        finalizer.getResultFuture().cancel(false);
    }

    @Override
    public void onResponseReady(BiConsumer<ResponseEntity<?>, Throwable> onComplete) {
        finalizer.getResultFuture().whenComplete(onComplete);
    }

    @Override
    public void recordLogsMetricsAndTraces(ResponseEntity<?> response) {
        finalizer.logEverything(response);
    }

}
