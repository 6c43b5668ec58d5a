package com.lanretro.platform.r3.http;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

/**
 * Entry point for HTTP service requests. It buffers the body, routes the request and completes a
 * DeferredResult asynchronously. During routing it also enforces per-token and system-partition IP
 * restrictions.
 */
public class ServiceRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServiceRequestHandler.class);

    private R3_epmp_i r3Config;
    private RestRequestRouter restRequestRouter;
    private MeterRegistry meterRegistry;
    private Pattern systemPartitionRegex;
    private List<String> allowedIpList;

    public ServiceRequestHandler(
            final R3_epmp_i r3Config,
            RestRequestRouter restRequestRouter,
            MeterRegistry meterRegistry) {
        this.r3Config = r3Config;
        this.restRequestRouter = restRequestRouter;
        this.meterRegistry = meterRegistry;
        // Compiled once. isSystemPartition uses matches(), so the pattern must cover the whole
        // partition id: "sys.*" matches "sys1" but not "xsys".
        this.systemPartitionRegex = Pattern.compile(r3Config.getSystemPartitionRegex());
        this.allowedIpList = new ArrayList<>(Arrays.asList(r3Config.getRoutesAllowedIp().split("\\s*,\\s*")));
    }

    public DeferredResult<ResponseEntity<?>> handleServiceRequest(final HttpServletRequest servletRequest) {
        // The reply timeout bounds how long the servlet request stays open. When it expires,
        // onTimeout below cancels the routed request.
        DeferredResult<ResponseEntity<?>> deferredResult = new DeferredResult<>(Long.valueOf(r3Config.getReplyTimeout()));

        RestRequestRouter.RoutingOptions routingOptions = new RestRequestRouter.RoutingOptions() {
            @Override
            public boolean mayRedirectToOtherSites() { return true; }

            @Override
            public boolean shouldCheckHttpRoutable() { return true; }

            @Override
            public boolean mayDecompressGzip() { return true; }

            @Override
            public void hookOnTokenPopulated(R3Request r3request, String partitionId) throws MessageProcessingError {
                // Runs once the router knows both the token and the target partition, because the
                // IP rules depend on both. A thrown MessageProcessingError aborts routing of this
                // request.
                ServiceRequestHandler.this.validateTokenIsAllowedForIPAddress(servletRequest, r3request.getTokenId(), r3request.getToken(), partitionId);
            }
        };


        //incoming protocol
        meterRegistry.counter("r3.in_rq_total", MicrometerUtil.PROTOCOL_HTTP).increment();

        IncomingServletRequest request =
                new IncomingServletRequest(servletRequest, r3Config.getxForwardedForTrustedNumberOfHops());
        try {
            // The body is buffered before routing, so an unreadable or oversized body is answered
            // here and never reaches the router. Both failures count as r3.in_rq_drop_bad.
            request.cacheBody(r3Config.getRequestBufferLimitBytes());
        } catch (IOException e) {
            logger.warn("IOException reading request", e);
            meterRegistry.counter("r3.in_rq_drop_bad", MicrometerUtil.PROTOCOL_HTTP).increment();
            deferredResult.setResult(MessageProcessingError.make400FromThrowable(e, r3Config.getStacktraceEnabled()).intoResponseEntity());
            return deferredResult;
        } catch (EntityTooLargeException e) {
            logger.warn("EntityTooLargeException reading request", e);
            meterRegistry.counter("r3.in_rq_drop_bad", MicrometerUtil.PROTOCOL_HTTP).increment();
            deferredResult.setResult(MessageProcessingError.makeFromEntityTooLargeException(e, r3Config.getStacktraceEnabled()).intoResponseEntity());
            return deferredResult;
        }

        RoutingResponse routingResponse = restRequestRouter.route(request, routingOptions);

        // Timeout and error both cancel the routed request, so no reply is awaited after the
        // client has already been answered.
        deferredResult.onTimeout(() -> {
            logger.error("timeout in deferred result, canceling request");
            routingResponse.cancel();
        });

        deferredResult.onError((ex) -> {
            logger.error("error in deferred result, canceling request", ex);
            routingResponse.cancel();
        });

        // A throwable becomes the error result and counts as both an internal error and an SLA
        // failure. Otherwise the result is set first and logs and metrics are recorded after.
        routingResponse.onResponseReady((responseEntity, throwable) -> {
            if (throwable != null) {
                logger.error("Unhandled exception processing the request", throwable);
                //incoming protocol
                meterRegistry.counter("r3.in_rq_internal_error", MicrometerUtil.PROTOCOL_HTTP).increment();
                meterRegistry.counter("r3.in_rq_oosla_failure", MicrometerUtil.PROTOCOL_HTTP).increment();
                deferredResult.setErrorResult(throwable);
            } else {
                deferredResult.setResult(responseEntity);
                routingResponse.recordLogsMetricsAndTraces(responseEntity);
            }
        });


        return deferredResult;
    }

    /**
     * Checks the allow ip address list on the token used to make the request.
     * On the {@link R3_epmp_i} a whitelisted ips for sys calls is set.
     * Tokens may be invalid for a request from a given IP address if:
     * - The token has an empty allow_ip list or it is set to 'none'
     * - The token has a list of IPs whitelisted, and the caller's IP is not on the whitelist
     * Requests whose token has no allow_ip list, or without a parsable token, are rejected when the
     * partition is a system partition and the caller's IP is not on the system whitelist (only if
     * blocking of external system tokens is enabled; otherwise it is logged).
     *
     * @param httpRequest the incoming http request
     * @param tokenId Authorization header value
     * @param token if the token is null, the code attempt to parse the token string into a Token
     * @param partitionId the partition the request is routed to
     * @throws MessageProcessingError if the token was invalid
     */
    private void validateTokenIsAllowedForIPAddress(final HttpServletRequest httpRequest, final String tokenId, Token token, String partitionId) throws MessageProcessingError {

        // token was not given to us, try to parse the tokenstring
        if (tokenId != null && token == null) {
            try {
                // An unparsable token string leaves token null, so the request falls through to
                // the system-partition check as if no token were sent.
                token = new Token(tokenId);
            } catch (TokenException e) {
                // unparsable token string, treated as no token
            }
        }

        // valid token string format, validate token was used from
        // an approved IP address if token has ip(s) whitelisted
        String callerIPAddress = RequestUtil.getClientIp(httpRequest, r3Config.getxForwardedForTrustedNumberOfHops());
        // If allow_ip is null, only the system-partition check applies. If it is empty or "none",
        // the request is always rejected. Otherwise the caller must match one of its entries.
        if (token != null) {
            String allowIP = token.getAllowIP();
            if (allowIP != null) {
                if (allowIP.isEmpty() || "none".equals(allowIP)) {
                    // token was not allowed for http use
                    logger.error(
                            "Attempting to use a token from an unauthorized (empty/none) IP address [{}] [{}] with allow_ip [{}]",
                            callerIPAddress, token.getTokenIdForLogging(), allowIP);
                    throw new MessageProcessingError(new RESTError.Builder()
                            .setStatus(HttpStatus.UNAUTHORIZED)
                            .setCode(AuthStatusCode.CODE_UNAUTHORIZED_IP.value())
                            .setMessage("This token is unauthorized for HTTP use from your IP address.")
                            .setDeveloperMessage(
                                    "Allowed IP Addresses for this token are not specified or set to 'none'")
                            .build());
                } else {

                    List<String> allowIPList = new ArrayList<>(Arrays.asList(allowIP.split("\\s+")));
                    if (isWhitelisted(allowIPList, callerIPAddress)) {
                        // A caller matching the token's allow_ip skips the system-partition
                        // whitelist entirely.
                        return;
                    } else {
                        // token was not allowed from the given IP address
                        logger.error(
                                "Attempting to use a token from an unauthorized IP address (no match) [{}] [{}] with allow_ip [{}]",
                                callerIPAddress, token.getTokenIdForLogging(), allowIP);
                        throw new MessageProcessingError(new RESTError.Builder()
                                .setStatus(HttpStatus.UNAUTHORIZED)
                                .setCode(AuthStatusCode.CODE_UNAUTHORIZED_IP.value())
                                .setMessage("This token is unauthorized for use from your IP address.")
                                .setDeveloperMessage(String.format(
                                        "Allowed IP Addresses for this token do not match your IP Address [%s]",
                                        callerIPAddress))
                                .build());

                    }
                }
            }
        }

        // allow_ip is not set in the token, or there is no token
        ArrayList<String> nonWhitelistedIps = new ArrayList<>();

        //if system partition, block from external caller if IP is not whitelisted
        if (isSystemPartition(partitionId)) {
            // if IP is not whitelisted, add it to the separate list for logging and potential blocking
            if (!isWhitelisted(allowedIpList, callerIPAddress)) {
                nonWhitelistedIps.add(callerIPAddress);// add offending ip
            }
        }

        // The list holds at most the one caller address. The request is rejected only when
        // blocking of external system tokens is enabled; otherwise the attempt is only logged and
        // routing continues.
        if (!nonWhitelistedIps.isEmpty()) {
            logger.error(
                    "Attempting to access system resources from an unauthorized IP addresses {}, for Uri  [{}]",
                    nonWhitelistedIps, httpRequest.getRequestURI());
            if (r3Config.isBlockExternalSystemTokens()) {
                throw new MessageProcessingError(new RESTError.Builder()
                        .setStatus(HttpStatus.UNAUTHORIZED)
                        .setCode(AuthStatusCode.CODE_UNAUTHORIZED_IP.value())
                        .setMessage("This token is unauthorized for use from your IP address.")
                        .setDeveloperMessage(String.format(
                                "Attempting to make system calls from an unauthorized IP address [%s]",
                                nonWhitelistedIps))
                        .build());
            }
        }


    }

    private boolean isSystemPartition(String partitionId) {
        // A null partition id never counts as a system partition.
        if (partitionId == null) return false;

        return this.systemPartitionRegex.matcher(partitionId).matches();
    }

    /**
     * An entry matches by exact string equality or, for "addr/bits" and "addr/mask" entries, by
     * subnet membership. Entries without exactly one slash can only match exactly.
     */
    private boolean isWhitelisted(final List<String> allowIPList, final String callerIPAddress) {
        for (String ip : allowIPList) {
            if (ip.equals(callerIPAddress)) {
                return true;
            }

            String[] parts = ip.split("/");
            if (parts.length != 2) {
                continue;
            }

            SubnetUtils subnetUtils = null;
            try {
                subnetUtils = new SubnetUtils(ip);
            } catch (Exception e) {
                try {
                    subnetUtils = new SubnetUtils(parts[0], parts[1]);
                } catch (Exception ex) {
                    continue;
                }

            }
            try {
                if (subnetUtils.getInfo().isInRange(callerIPAddress)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // caller address is not dotted IPv4, so it cannot fall in this subnet
            }
            
            if (parts[0].equals(callerIPAddress)) {
                return true;
            }
        }
        return false;
    }


}
