/*
 * Caller-facing handle for an in-flight routing result: cancel it, await it, or record its
 * telemetry.
 */
package com.lanretro.platform.r3.router;

import java.util.function.BiConsumer;

import org.springframework.http.ResponseEntity;

public interface RoutingResponse {

    void cancel();

    void onResponseReady(BiConsumer<ResponseEntity<?>, Throwable> onComplete);

    void recordLogsMetricsAndTraces(ResponseEntity<?> response);

}
