/*
 * Forwards a request over HTTP through a shared asynchronous Apache client and returns a
 * RemoteInvokeResult whose future is completed later by a callback. invoke builds the outgoing
 * request from the static route, moves the body onto it, sets a per-call socket timeout, links
 * cancellation to an abort, submits the request and starts the response timer. For async routes it
 * completes the result right away with 202. The inner callback restores the caller's MDC on the
 * client thread, counts the response by status and converts it into a Spring ResponseEntity. It
 * turns conversion errors, transport failures and cancellations into RESTError responses instead
 * of exceptional completion.
 */
package com.lanretro.platform.r3.invokers;

import com.lanretro.platform.r3.config.R3_epmp_i;
import com.lanretro.platform.r3.config.StaticHttpRoute;
import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.http.OutgoingHttpRequest;
import com.lanretro.platform.r3.request.IRequest;
import com.lanretro.platform.r3.util.MicrometerUtil;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RequestUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class HTTPInvoker {

    private final static Logger logger = LoggerFactory.getLogger(HTTPInvoker.class);

    private final CloseableHttpAsyncClient httpClient;
    private final R3_epmp_i r3config;
    private final RequestConfig defaultRequestConfig;
    private final MeterRegistry meterRegistry;


    public HTTPInvoker(final CloseableHttpAsyncClient httpClient,
                       final RequestConfig defaultRequestConfig,
                       final R3_epmp_i r3config,
                       final MeterRegistry meterRegistry) {
        this.httpClient = httpClient;
        this.defaultRequestConfig = defaultRequestConfig;
        this.r3config = r3config;
        this.meterRegistry = meterRegistry;
    }


    /**
     * Returns before any upstream response arrives; callers read the outcome from the result's
     * future, which only HttpResponseFutureCallback or the async branch below completes.
     */
    public RemoteInvokeResult invoke(final IRequest request,
                               final StaticHttpRoute staticHttpRoute,
                               final boolean isAsync,
                               final Duration timeout)
            throws IOException, URISyntaxException {

        final OutgoingHttpRequest outgoingHttpRequest = staticHttpRoute.buildRequest(request.getMethod(),
                request.getPathWithQuery(), request.getHeaders());
        final RemoteInvokeResult result = new RemoteInvokeResult("HTTP");

        // HttpEntity streaming
        HttpEntity body = request.getBody();
        // The body is fetched before discardBody is called, so the entity handed to the outgoing
        // request is the one the incoming request held.
        outgoingHttpRequest.setEntity(body);
        request.discardBody();
        // The shared default config is copied and never modified, so each call can carry its own
        // socket timeout, e.g. a 30 s Duration becomes 30000 ms after the cast to int.
        outgoingHttpRequest.setConfig(RequestConfig.copy(this.defaultRequestConfig)
                .setSocketTimeout((int) timeout.toMillis()).build());

        // Abort the outgoing request if the result's future gets cancelled
        result.getFuture().whenComplete((value, error) -> {
            // whenComplete fires on every completion, but only cancellation aborts the upstream
            // call, so a normal result or the early 202 for async routes leaves it running.
            if (result.getFuture().isCancelled()) {
                outgoingHttpRequest.abort();
            }
        });
        // The URI string is captured now only so failure logs can name the target.
        httpClient.execute(outgoingHttpRequest,
                new HttpResponseFutureCallback(result, outgoingHttpRequest.getURI().toString())
        );
        // The timer starts after submission, and the callback's complete stamps the end, so the
        // measured span covers waiting for upstream.
        result.startRemoteResponseTimer();

        // On async routes the caller gets 202 with an empty JSON body at once. The later callback
        // cannot change the future's value, but its complete call still overwrites the receive
        // time and response size.
        if (isAsync) {
            result.complete(ResponseEntity.accepted()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(""));
        }
        return result;
    }






    private class HttpResponseFutureCallback implements FutureCallback<HttpResponse> {

        private final String url;
        private final RemoteInvokeResult future;
        /**
         * Copied on the thread that calls invoke, so the client thread running the callback can
         * log with the same request context.
         */
        private final Map mdcMap;

        HttpResponseFutureCallback(final RemoteInvokeResult future, final String url) {
            this.future = future;
            this.url = url;
            mdcMap = MDC.getCopyOfContextMap();
        }

        @Override
        public void completed(HttpResponse httpResponse) {

            // Callbacks run on the HTTP client's threads, which do not carry the caller's MDC.
            restoreMDCContext();

            logger.debug("received HTTP response: status {}", httpResponse.getStatusLine());
            // Counted before conversion, so responses that later fail to convert still appear
            // under their real status.
            meterRegistry.counter("r3.in_rs_total", MicrometerUtil.addTags(
                    MicrometerUtil.PROTOCOL_HTTP, "status", Integer.toString(httpResponse.getStatusLine().getStatusCode()))
                ).increment();

            try {
                final ResponseEntity<?> response = httpResponseIntoSpringResponseEntity(httpResponse);
                // Size is the entity's Content-Length, which the Apache client reports as negative
                // when unknown; -1 is passed when there is no entity.
                future.complete(response, httpResponse.getEntity() != null ? httpResponse.getEntity().getContentLength() : -1);

            } catch (Exception e) {
                logger.error("error processing HTTP response", e);
                // Any conversion failure, such as an unknown status code or an over-limit body,
                // becomes a 500 with code 604; the developer message comes from the cause when
                // present.
                final RESTError restError = new RESTError.Builder().setStatus(HttpStatus.INTERNAL_SERVER_ERROR)
                        .setCode(604)
                        .setMessage(e.getMessage())
                        .setDeveloperMessage(e.getCause() == null ? null : e.getCause().getMessage())
                        .build();

                future.complete(new ResponseEntity<>(restError, restError.getStatus()));
            } finally {
                cleanup();
            }
        }

        @Override
        public void failed(Exception e) {
            restoreMDCContext();
            try {
                // Transport-level failures (connect, timeout, I/O) map to 503 with code 605 and
                // complete the future normally, so callers never see an exceptional completion
                // from this path.
                final RESTError restError = new RESTError.Builder().setStatus(HttpStatus.SERVICE_UNAVAILABLE)
                        .setCode(605)
                        .setMessage(e.getMessage())
                        .setDeveloperMessage(e.getCause() == null ? null : e.getCause().getMessage())
                        .build();

                logger.error("error during request to {}", url, e);
                future.complete(new ResponseEntity<>(restError, restError.getStatus()));
            } finally {
                cleanup();
            }
        }

        @Override
        public void cancelled() {
            restoreMDCContext();

            try {
                // Maps client-side cancellation to 410 with code 606. If the cancellation came
                // from the result's own future, that future is already cancelled and this complete
                // has no effect on its value.
                final RESTError restError = new RESTError.Builder().setStatus(HttpStatus.GONE)
                        .setCode(606)
                        .setMessage("upstream request cancelled")
                        .build();

                logger.error("upstream request cancelled");
                future.complete(new ResponseEntity<>(restError, restError.getStatus()));
            } finally {
                cleanup();
            }
        }

        private void cleanup() {

        }

        private void restoreMDCContext() {
            MDC.setContextMap(mdcMap);
        }
    }




    /**
     * Exceptions thrown here are caught by completed(), including IllegalArgumentException from
     * HttpStatus.valueOf for codes Spring does not define.
     */
    private ResponseEntity<?> httpResponseIntoSpringResponseEntity(final HttpResponse outHttpResponse)
            throws IOException, EntityTooLargeException {

        final int statusCode = outHttpResponse.getStatusLine().getStatusCode();
        final HttpStatus springStatus = HttpStatus.valueOf(statusCode);

        final HttpHeaders springHeaders = new HttpHeaders();

        final HttpEntity entity = outHttpResponse.getEntity();

        for (Header header : outHttpResponse.getAllHeaders()) {
            // Names are lowercased before the lookup, so HOP_BY_HOP_HEADERS must hold lowercase
            // names for the filter to match.
            if (!RequestUtil.HOP_BY_HOP_HEADERS.contains(header.getName().toLowerCase())) {
                springHeaders.add(header.getName(), header.getValue());
            }
        }

        if (entity != null) {
            // Streaming leaves the upstream content unread until Spring writes the response. The
            // buffered path reads at most the configured limit and fails with an exception
            // otherwise.
            if (shouldUseStreaming(entity, r3config)) {
                logger.debug("using StreamingResponseBody");
                return new ResponseEntity<>(new HttpEntityStreamingResponseBody(entity), springHeaders, springStatus);
            } else {
                return new ResponseEntity<>(
                        RequestUtil.readEntityIntoBytesWithLimit(entity, r3config.getResponseBufferLimitBytes()),
                        springHeaders, springStatus);
            }
        } else {
            return new ResponseEntity<>(null, springHeaders, springStatus);
        }
    }


    /**
     * Streams whenever it is enabled and the length is unknown or above the minimum. With a
     * minimum of 1024: length 500 is buffered, 2000 is streamed, and -1 (chunked) or 0 is
     * streamed.
     */
    private static boolean shouldUseStreaming(HttpEntity entity, R3_epmp_i r3config) {
        if (!r3config.isHttpResponseStreamingEnabled()) {
            return false;
        }
        if (entity.getContentLength() > 0 &&
                entity.getContentLength() <= r3config.getHttpResponseStreamingMinimalPayloadSize()) {
            return false;
        }
        return true;
    }





}
