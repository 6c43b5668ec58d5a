/*
 * Chooses the transport for a routed request: HTTP when a static HTTP route is configured for the
 * partition and exchange, otherwise AMQP. Each attempt is counted in meters tagged with partition,
 * exchange, the async flag and caller-identifying headers. If the HTTP invoker throws, the request
 * falls back to AMQP and a separate fallback counter is incremented. Both paths hand back a
 * RemoteInvokeResult, so callers wait on the same kind of future either way.
 */
package com.lanretro.platform.r3.invokers;

import com.lanretro.platform.r3.config.StaticHttpRoute;
import com.lanretro.platform.r3.config.StaticHttpRouteConfig;
import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.request.IRequest;
import com.lanretro.platform.r3.request.MutableRequest;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.util.MicrometerUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R3RemoteServiceInvoker {

    private static final Logger logger = LoggerFactory.getLogger(R3RemoteServiceInvoker.class);

    private final HTTPInvoker httpInvoker;
    private final AMQPInvoker amqpInvoker;
    private final StaticHttpRouteConfig staticHttpRouteConfig;
    private final MeterRegistry meterRegistry;


    public R3RemoteServiceInvoker(final HTTPInvoker httpInvoker,
                                  final AMQPInvoker amqpInvoker,
                                  final StaticHttpRouteConfig staticHttpRouteConfig,
                                  final MeterRegistry meterRegistry) {
        this.httpInvoker = httpInvoker;
        this.amqpInvoker = amqpInvoker;
        this.staticHttpRouteConfig = staticHttpRouteConfig;
        this.meterRegistry = meterRegistry;
    }


    public RemoteInvokeResult invoke(final IRequest request, final R3Route route, final R3Partition partition,
                               final Duration timeout)
            throws IOException, EntityTooLargeException {

        // A null route sends the request straight to AMQP.
        final StaticHttpRoute staticHttpRoute = staticHttpRouteConfig.getRoute(partition.getPartitionId(), route.getExchange());
        // The same mutable request object is given to whichever invoker runs, including the AMQP
        // fallback after an HTTP exception.
        final MutableRequest mutableRequest = request.makeMutable();

        if (logger.isDebugEnabled()) {
            logger.debug("invoking remote service with request: {}, headers {}",
                    request.description(), request.getHeaders());
        }

        // Keys and values alternate in this array; absent headers become "n/a" so every counter
        // carries the same tag keys.
        String[] tags = new String[] {
                "partition", partition.getPartitionId(),
                "exchange", route.getExchange(),
                "async", Boolean.toString(route.isAsyncRoute()),
                "product", request.getHeaderOrDefault("x-epmp-product-id", "n/a"),
                "service", request.getHeaderOrDefault("x-epmp-service-id", "n/a"),
                "servicechain", request.getHeaderOrDefault("x-epmp-xff-chain", "n/a"),
                "servicejobcode", request.getHeaderOrDefault("x-epmp-job-code", "n/a")
        };

        if (staticHttpRoute != null) {
            try {
                // Counted before the call, so a failed HTTP attempt that falls back is recorded in
                // the HTTP total, the fallback counter and the AMQP total.
                meterRegistry.counter("r3.out_rq_total",
                        MicrometerUtil.addTags(MicrometerUtil.PROTOCOL_HTTP, tags)).increment();
                return httpInvoker.invoke(mutableRequest, staticHttpRoute, route.isAsyncRoute(), timeout);
            } catch (Exception e) {
                logger.error("Can't convert HTTP RESTRequest into OutgoingHttpRequest, falling back to AMQP", e);
                // The fallback counter uses the shared tags without a protocol tag.
                meterRegistry.counter("r3.out_rq_amqp_fallback", tags).increment();
            }
        }

        meterRegistry.counter("r3.out_rq_total",
                MicrometerUtil.addTags(MicrometerUtil.PROTOCOL_AMQP, tags)).increment();
        return amqpInvoker.invoke(mutableRequest, route, partition, timeout);
    }

}
