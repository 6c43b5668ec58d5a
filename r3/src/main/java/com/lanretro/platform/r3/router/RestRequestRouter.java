/*
 * Routes one incoming request to a broker-backed service. It wraps the request, checks the session
 * id, resolves the customer and domain partition (or redirects to another site, or answers 404 or
 * 503), picks a route by policy or static configuration, validates the token, adds identity
 * headers and invokes the remote service with the configured reply timeout. Each handled outcome
 * is delivered by completing a RequestResponseFinalizer, and every return hands back the
 * RoutingResponseImpl wrapping that same finalizer, so callers read the result through it.
 * RoutingOptions lets each caller switch redirects, the HTTP-routable check and gzip
 * decompression, and run a hook that may complete the response early.
 */
package com.lanretro.platform.r3.router;

import com.lanretro.platform.r3.commons.core.metrics.DefaultMetrics;
import com.lanretro.platform.r3.config.R3_epmp_i;
import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.gc.model.Site;
import com.lanretro.platform.r3.invokers.R3RemoteServiceInvoker;
import com.lanretro.platform.r3.invokers.RemoteInvokeResult;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.partition.R3PartitionManager;
import com.lanretro.platform.r3.request.IRequest;
import com.lanretro.platform.r3.request.MutableRequest;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.util.DomainInactiveException;
import com.lanretro.platform.r3.util.DomainUnderMaintenanceException;
import com.lanretro.platform.r3.util.MicrometerUtil;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RequestUtil;
import com.lanretro.platform.r3.util.RoutingPolicyEvaluator;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.HtmlUtils;

public class RestRequestRouter {
    private static final String SLASH = "/";

    /**
     * Charset name passed to the HTML escaper when error messages echo the request path.
     */
    private static final String UTF8 = StandardCharsets.UTF_8.toString();

    private static final Logger logger = LoggerFactory.getLogger(RestRequestRouter.class);

    /**
     * Upper bound handed to RequestUtil.validateSessionId, and quoted back in the 400 message when
     * the check fails.
     */
    private final int sessionIdMaxLength;

    private final R3_epmp_i r3Config;

    private final R3PartitionManager partitionManager;
    private final RoutingPolicyEvaluator policyEvaluator;
    private final DefaultMetrics metrics;
    private final MeterRegistry meterRegistry;

    /**
     * Name of the DefaultMetrics histogram fed with the request content length, when that length
     * is known.
     */
    private final String requestPayloadSizeMetricName;

    /**
     * Threshold of 2,097,152 bytes; larger known payloads only produce a warning log and are still
     * routed.
     */
    private static final long TWO_MB = 2*1024*1024;

    /**
     * Performs the actual remote call once a route and partition are chosen; its result completes
     * the finalizer.
     */
    private final R3RemoteServiceInvoker invoker;

    /**
     * Builds the Location for an inter-site redirect. Slashes are normalised so joins never double
     * or drop one, and the base prefix is inserted only when the site URL has no path of its own.
     * Example: a host-only site URL, basePrefix "/api" and pathWithQuery "/v1/items?x=1" give the
     * URL + "/api/v1/items?x=1". A site URL whose path is "/r3" gives the URL + "/v1/items?x=1",
     * with no prefix.
     */
    static String makeRedirectionPath(final String r3Url, final String pathWithQuery, final String basePrefix)  throws URISyntaxException {
        String r3UrlWithSlash = StringUtils.appendIfMissing(r3Url, SLASH);
        String relativePathWithQuery = StringUtils.stripStart(pathWithQuery, SLASH);
        String basePrefixWithSlash = StringUtils.appendIfMissing(StringUtils.stripStart(basePrefix, SLASH), SLASH);
        // Only the path component of the site URL decides whether the prefix is needed; the join
        // itself uses the full URL string.
        String r3UrlPath = StringUtils.strip(new URI(r3Url).getPath(), SLASH);
        return r3UrlPath.isEmpty() ? r3UrlWithSlash + basePrefixWithSlash + relativePathWithQuery : r3UrlWithSlash + relativePathWithQuery;
    }

    /**
     * Used for paths placed into developer messages, because the path comes from the client and is
     * echoed back in the error body.
     */
    private static String escape(final String s) {
        return HtmlUtils.htmlEscape(s, UTF8);
    }

    public RestRequestRouter(final int sessionIdMaxLength,
                             final R3_epmp_i r3Config,
                             final R3PartitionManager partitionManager,
                             final RoutingPolicyEvaluator policyEvaluator,
                             final DefaultMetrics metrics,
                             final MeterRegistry meterRegistry,
                             final String requestPayloadSizeMetricName,
                             final R3RemoteServiceInvoker invoker) {
        this.sessionIdMaxLength = sessionIdMaxLength;
        this.r3Config = r3Config;
        this.partitionManager = partitionManager;
        this.policyEvaluator = policyEvaluator;
        this.metrics = metrics;
        this.meterRegistry = meterRegistry;
        this.requestPayloadSizeMetricName = requestPayloadSizeMetricName;
        this.invoker = invoker;
    }

    /**
     * Per-caller switches that let different entry points share this routing flow while enabling
     * or disabling individual steps.
     */
    public interface RoutingOptions {

        /**
         * Consulted only when no local partition exists and inter-site routing is also enabled in
         * configuration.
         */
        boolean mayRedirectToOtherSites();

        /**
         * When true, routes whose HTTP-routable flag is off are answered as 404.
         */
        boolean shouldCheckHttpRoutable();

        /**
         * Decompression happens only when this and the route's gzip flag are both true.
         */
        boolean mayDecompressGzip();

        /**
         * Called after token validation and identity headers are in place. If it completes the
         * response itself, routing stops before the remote call.
         */
        public void hookOnTokenPopulated(final R3Request request, final String partitionId) throws MessageProcessingError;

    }

    /**
     * The response is created up front and returned on every path. Results are delivered by
     * completing the finalizer, never by throwing to the caller.
     */
    public RoutingResponse route(final IRequest request, final RoutingOptions options) {

        R3Request r3request = new R3Request(request);

        // Reply timeout read once per request and passed to the invoker.
        Duration timeout = Duration.ofMillis(r3Config.getReplyTimeout());

        RequestResponseFinalizer finalizer = new RequestResponseFinalizer(r3request, r3Config.getStacktraceEnabled(), r3Config.getSloRoutingLatencyMillis(), meterRegistry);
        RoutingResponse response = new RoutingResponseImpl(finalizer);

        String sessionId = r3request.getSessionId();
        // The rejection happens before any partition lookup, so an invalid session id never
        // reaches the partition manager.
        if (!RequestUtil.validateSessionId(sessionId, sessionIdMaxLength)) {
            logger.info("Received a sessionId with invalid length.");
            meterRegistry.counter("r3.in_rq_drop_bad",
                                  "protocol", request.getProtocol(),
                                  "reason", "sessionid_too_long").increment();
            RESTError error = new RESTError.Builder()
                                 .setStatus(HttpStatus.BAD_REQUEST)
                                 .setMessage("SessionID should not be more than " + sessionIdMaxLength + " character.")
                                 .setRequestId(r3request.getRequestIdString())
                                 .build();
            finalizer.complete(new ResponseEntity<>(error, error.getStatus()));
            return response;
        }

        // Everything from here on is guarded by the catch blocks at the end, which turn thrown
        // errors into completed error responses.
        try {
            r3request.determineCustomerIdAndDomainId();
            final String customerId = r3request.getCustomerId();
            final String domainId = r3request.getDomainId();
            final R3Partition partition;
            // This inner try only maps the domain-state exceptions raised by the partition lookup;
            // other exceptions fall through to the outer handlers.
            try {
                partition = partitionManager.getPartition(customerId, domainId, sessionId);
                // A missing local partition yields exactly one outcome: a redirect when a site is
                // found, otherwise 404.
                if(partition == null) {
                    Site site = null;
                    if(r3Config.isInterSiteRoutingEnabled() && options.mayRedirectToOtherSites()) {
                        site = partitionManager.getSite(customerId,domainId,sessionId);
                        if(site != null) {
                            HttpHeaders headers = new HttpHeaders();
                            final String r3_url = site.getR3_url();
                            final String pathWithQuery = r3request.getPathWithQuery();
                            final String path = makeRedirectionPath(r3_url, pathWithQuery, r3Config.getRedirectBasePrefix());
                            headers.setLocation(new URI(path));
                            if (logger.isInfoEnabled()) {
                                logger.info("Redirecting request: {} to another site: {}", pathWithQuery, path);
                            }

                            final String method = r3request.getMethod();
                            // GET gets a 301. Other methods get a 307, which tells clients to
                            // repeat the same method and body at the new location.
                            if(method.equals(RequestMethod.GET.name()))
                                finalizer.complete(new ResponseEntity<>(headers, HttpStatus.MOVED_PERMANENTLY));
                            else
                                finalizer.complete(new ResponseEntity<>(headers, HttpStatus.TEMPORARY_REDIRECT));
                        }

                    }
                    // Reached both when redirects are disabled and when no site maps this
                    // customer, domain and session.
                    if(site == null) {
                        meterRegistry.counter("r3.in_rq_drop_bad",
                                              "protocol", request.getProtocol(),
                                              "status","404",
                                              "reason","no_partition_mapping_found").increment();
                        RESTError error = new RESTError.Builder()
                                             .setStatus(HttpStatus.NOT_FOUND)
                                             .setMessage("No partition mapping found.")
                                             .build();
                        finalizer.complete(new ResponseEntity<>(error, error.getStatus()));
                    }
                    return response;
                }
            }catch (DomainInactiveException e){
                meterRegistry.counter("r3.in_rq_drop_bad",
                                      "protocol", request.getProtocol(),
                                      "status","404",
                                      "reason","domain_is_inactive").increment();
                RESTError error = new RESTError.Builder()
                                     .setStatus(HttpStatus.NOT_FOUND)
                                     .setMessage("Active domain not found for the partition.")
                                     .build();
                finalizer.complete(new ResponseEntity<>(error, error.getStatus()));
                return response;
            }catch (DomainUnderMaintenanceException de){
                meterRegistry.counter("r3.in_rq_service_unavailable",
                                      "protocol", request.getProtocol(),
                                      "status","503",
                                      "reason","domain_under_maintenance").increment();
                RESTError error = new RESTError.Builder()
                                     .setStatus(HttpStatus.SERVICE_UNAVAILABLE)
                                     .setMessage("Domain is currently under maintenance, please try again later.")
                                     .build();
                finalizer.complete(new ResponseEntity<>(error, error.getStatus()));
                return response;
            }

            // The partition is given to the finalizer before later checks, so error responses from
            // here on are finalized with the partition known.
            finalizer.setPartition(partition);

            // Thrown as a MessageProcessingError so the outer handler records it as a 5xx internal
            // error and SLA failure.
            if(partition.getBrokerPartitionContainer() == null || !partition.getBrokerPartitionContainer().isConnected()){
                logger.error("No connection to AMQP broker.");
                throw new MessageProcessingError(
                  new RESTError.Builder()
                    .setStatus(HttpStatus.SERVICE_UNAVAILABLE)
                    .setMessage("No connection to AMQP broker.")
                    .build()
                );
            }

            // Routes are matched on the path without the query string.
            final String pathWithoutQuery = r3request.getPathWithoutQuery();
            //find the R3Route associated with this partition/path
            SortedMap<Integer,R3Route> routes = partition.getBrokerPartitionContainer().getRouteForPath(pathWithoutQuery);

            //Evaluate routing policies
            R3Route route = policyEvaluator.evaluate(partition,routes,customerId,domainId,sessionId);

            // Static HTTP route configuration is consulted only when policy evaluation selects
            // nothing.
            if(route==null){
                //fall back to the static HTTP route configuration
                route = r3Config.getStaticHttpRouteConfig().getR3RouteByRoutePath(partition.getPartitionId(), pathWithoutQuery);
                if (route != null)
                    logger.trace("R3Route found in StaticHttpRouteConfig: {} {}", pathWithoutQuery, route.getExchange());
            }

            // Neither source matched, so the client gets a 404 whose developer message names the
            // escaped path.
            if(route == null){
                throw new MessageProcessingError(
                  new RESTError.Builder()
                    .setStatus(HttpStatus.NOT_FOUND)
                    .setMessage("Resource not found.")
                    .setDeveloperMessage("No mapping found for path: " + escape(pathWithoutQuery))
                    .build()
                );
            }
            // Set before the HTTP-routable check, so that 404 is finalized with the route
            // attached.
            finalizer.setRoute(route);
            if (options.shouldCheckHttpRoutable() && !route.getHttpRoutable()) {
                logger.info("Http traffic is not enabled for this path: {}", pathWithoutQuery);
                throw new MessageProcessingError(
                  new RESTError.Builder()
                    .setStatus(HttpStatus.NOT_FOUND)
                    .setMessage("Resource not found.")
                    .setDeveloperMessage("HTTP not authorized for path: " + escape(pathWithoutQuery))
                    .build()
                );
            }

            // A negative content length is treated as unknown and skips the histogram and the size
            // warning.
            long payloadSize = r3request.getContentLength();
            if (payloadSize >= 0) {
                metrics.histogram(requestPayloadSizeMetricName).update(payloadSize);

                if (payloadSize > TWO_MB) {
                    logger.warn("Large message {}, size: {}, streaming: {}", r3request.description(), payloadSize, r3request.getBody().isStreaming());
                }
            }
            // The mutable copy is taken before the original body is discarded; reversing these two
            // steps would leave the internal request without the body.
            MutableRequest internalRequest = r3request.makeMutable();
            r3request.discardBody();

            // Only routes flagged as token-required validate the token, using the partition and
            // the mutable request built above.
            if (route.getTokenRequired()) {
                r3request.validateToken(partition, internalRequest);
            }

            if(r3request.getCustomerId()!=null)
                internalRequest.setHeader("x-epmp-customer-id",r3request.getCustomerId());

            if(r3request.getDomainId()!=null)
                internalRequest.setHeader("x-epmp-domain-id",r3request.getDomainId());

            // Unlike customer and domain ids, the session id header is always set, since it
            // already passed validation.
            internalRequest.setHeader("x-epmp-session-id",sessionId);

            options.hookOnTokenPopulated(r3request, partition.getPartitionId());
            // Lets the hook short-circuit: if it already completed the result, the remote call and
            // metrics are skipped.
            if(finalizer.getResultFuture().isDone())
                return response;

            // Alternating tag names and values shared by the payload summary, route timer and SLA
            // counter. Missing caller headers are tagged "n/a" to keep the tag set fixed.
            final String metricsTagsKeyVal[] = {
              "protocol", r3request.getProtocol(),
              "partition", partition.getPartitionId(),
              "exchange", route.getExchange(),
              "async", Boolean.toString( route.isAsyncRoute()),
              "product", request.getHeaderOrDefault("x-epmp-product-id", "n/a"),
              "service", request.getHeaderOrDefault("x-epmp-service-id", "n/a"),
              "servicechain", request.getHeaderOrDefault("x-epmp-xff-chain", "n/a"),
              "servicejobcode", request.getHeaderOrDefault("x-epmp-job-code", "n/a")
            };

            MicrometerUtil.summary(meterRegistry, "r3.in_rq_payload_size", metricsTagsKeyVal).record(payloadSize);

            // decompress if gzip-ed
            if(options.mayDecompressGzip() && route.isGzipEnabled()){
                if(internalRequest.maybeDecompressGzip()) {
                    logger.info("will decompress gzip payload");
                }
            }

            // Blocks the routing flow until the invoker returns its result for the partition and
            // route, bounded by the reply timeout read earlier.
            RemoteInvokeResult invokeResult = invoker.invoke(internalRequest, route, partition, timeout);

            // Duration is measured by the finalizer, so it covers the whole routing flow up to the
            // end of the call. Example: with an SLO of 200 ms, 250,000,000 ns converts to 250 ms,
            // which exceeds it and increments the out-of-SLA latency counter.
            long duration = finalizer.calcCurrentDurationNanos();
            meterRegistry.timer("r3.in_rq_route_time", metricsTagsKeyVal).record(duration, TimeUnit.NANOSECONDS);
            if ( Duration.ofNanos(duration).toMillis() > r3Config.getSloRoutingLatencyMillis() ) {
                meterRegistry.counter("r3.in_rq_oosla_latency", metricsTagsKeyVal).increment();
            }

            // The internal body is no longer needed once the invoker has returned, so it is
            // dropped before the result is delivered.
            internalRequest.discardBody();

            finalizer.complete(invokeResult);

            // Per-exchange success count, incremented only after the result has been handed to the
            // finalizer.
            metrics.incrementCounter( route.getExchange() );
        }catch (MessageProcessingError e){
            String[] metricsTagsKeyVal = {
              "protocol", request.getProtocol(),
              "status", Integer.toString(e.intoResponseEntity().getStatusCode().value()),
              "reason", e.getClass().getSimpleName()
            };
            if(e.intoResponseEntity().getStatusCode().is5xxServerError()) {
                meterRegistry.counter("r3.in_rq_internal_error", metricsTagsKeyVal).increment();
                meterRegistry.counter("r3.in_rq_oosla_failure", metricsTagsKeyVal).increment();
            }else{
                meterRegistry.counter("r3.in_rq_drop_bad", metricsTagsKeyVal).increment();
            }
            finalizer.complete(e.intoResponseEntity());
        }catch (EntityTooLargeException e){
            logger.error("EntityTooLargeException while processing request {}", r3request.description(), e);
            RESTError restError = new RESTError.Builder()
                                            .setStatus(HttpStatus.PAYLOAD_TOO_LARGE)
                                            .setStacktraceEnabled(r3Config.getStacktraceEnabled())
                                            .setException(e)
                                            .setMessage(e.getMessage())
                                            .setDeveloperMessage(e.getCause()==null? null : e.getCause().getMessage())
                                            .build();
            finalizer.complete(new ResponseEntity<>(restError, restError.getStatus()));
        }catch(AmqpException e){
            logger.error("AmqpException while processing request {}", r3request.description(), e);
            meterRegistry.counter("r3.in_rq_oosla_failure", "protocol", request.getProtocol(), "status", "400", "reason", e.getClass().getSimpleName()).increment();
            RESTError restError = new RESTError.Builder()
                                    .setStatus(HttpStatus.BAD_REQUEST)
                                    .setCode(601)
                                    .setMessage(e.getMessage())
                                    .setDeveloperMessage(e.getCause()==null? null : e.getCause().getMessage())
                                    .build();
            finalizer.complete(new ResponseEntity<>(restError, restError.getStatus()));
        }catch(JSONException e){
            logger.error("JSONException while processing request {}", r3request.description(), e);
            meterRegistry.counter("r3.in_rq_drop_bad", "protocol", request.getProtocol(), "status", "400", "reason", "invalid_json").increment();
            RESTError restError = new RESTError.Builder()
                                    .setStatus(HttpStatus.BAD_REQUEST)
                                    .setCode(602)
                                    .setMessage(e.getMessage())
                                    .setDeveloperMessage(e.getCause()==null? null : e.getCause().getMessage())
                                    .build();
            finalizer.complete(new ResponseEntity<>(restError, restError.getStatus()));
        }catch(Exception e){
            logger.error("Unhandled exception while processing request {}", r3request.description(), e);
            meterRegistry.counter("r3.in_rq_oosla_failure", "protocol", request.getProtocol(), "status", "400", "reason", e.getClass().getSimpleName()).increment();
            RESTError restError = new RESTError.Builder()
                                    .setStatus(HttpStatus.BAD_REQUEST)
                                    .setCode(603)
                                    .setException(e)
                                    .setMessage(e.toString())
                                    .setDeveloperMessage(e.getCause()==null? null : e.getCause().getMessage())
                                    .build();
            finalizer.complete(new ResponseEntity<>(restError, restError.getStatus()));
        }
        // Reached after success or any caught failure; by this point the finalizer holds the
        // outcome.
        return response;
    }

}
