/*
 * A REST controller that serves two status endpoints and forwards every other request to
 * ServiceRequestHandler. /status/routes returns this instance's app info together with the
 * partition manager's route maps, and /status maps the overall health check to a status code. The
 * catch-all mapping hands the raw servlet request to the handler and returns its DeferredResult.
 * Exceptions thrown by this controller's methods go through handleExceptions, which lets
 * client-disconnect errors pass silently and wraps the rest in a RESTError.
 */
package com.lanretro.platform.r3.http;

import com.lanretro.platform.r3.commons.core.metrics.HealthStatus;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.r3.exception.UnauthorizedException;
import com.lanretro.platform.r3.partition.R3PartitionManager;
import com.lanretro.platform.r3.util.AppInfo;
import com.lanretro.platform.r3.util.IpRestricted;
import com.lanretro.platform.r3.util.RESTError;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

@RestController
public class MainController {

    private static final Logger logger = LoggerFactory.getLogger(MainController.class);

    private final ServiceRequestHandler serviceRequestHandler;
    private final AppInfo appInfo;
    private final HealthStatus healthStatus;
    private final R3PartitionManager partitionManager;

    /**
     * Bound to r3-epmp-i.stacktrace-enabled, defaulting to false; it is used only by
     * handleExceptions.
     */
    private final boolean stacktraceEnabled;

    public MainController(final ServiceRequestHandler serviceRequestHandler,
                          final AppInfo appInfo,
                          final R3PartitionManager partitionManager,
                          @Value("${r3-epmp-i.stacktrace-enabled:false}") final boolean stacktraceEnabled,
                          final HealthStatus healthStatus) {
        this.serviceRequestHandler = serviceRequestHandler;
        this.appInfo = appInfo;
        this.partitionManager = partitionManager;
        this.stacktraceEnabled = stacktraceEnabled;
        this.healthStatus = healthStatus;
    }

    @IpRestricted
    @RequestMapping(value = "/status/routes", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> routes() throws JSONException {
        JSONObject o = new JSONObject();

        o.put("r3instanceinfo", appInfo.toJSONObject());

        o.put("routemaps", partitionManager.toJSONArray());

        // toString(4) pretty-prints the JSON with an indent of four spaces.
        return new ResponseEntity<>(o.toString(4), HttpStatus.OK);
    }

    @RequestMapping(value = "/status", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<?> status() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("message", healthStatus.runOverallHealthCheck().getMessage());

        // A healthy check returns status 0 with 200, and any other result returns status 1 with
        // 503; the message is filled in for both.
        if (healthStatus.runOverallHealthCheck().isHealthy()) {
            o.put("status", 0);
            return new ResponseEntity<>(o.toString(4), HttpStatus.OK);
        }

        o.put("status", 1);
        return new ResponseEntity<>(o.toString(4), HttpStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * The pattern matches any path below the root, so mappings with more specific patterns, such
     * as /status, take precedence over it. OPTIONS and TRACE are not listed here.
     */
    @RequestMapping(value = "*/**",
            method = {
                    RequestMethod.DELETE,
                    RequestMethod.GET,
                    RequestMethod.HEAD,
                    RequestMethod.PUT,
                    RequestMethod.POST,
                    RequestMethod.PATCH
            })
    @AccessLogging(processSessionId = true)
    public DeferredResult<?> onServiceRequest(final HttpServletRequest httpRequest) {
        // Returning a DeferredResult lets Spring release the servlet thread and write the response
        // later, once the handler sets the result.
        return serviceRequestHandler.handleServiceRequest(httpRequest);
    }

    /**
     * A handler declared on the controller itself covers exceptions from this controller before
     * any ControllerAdvice is consulted.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleExceptions(final Exception ex) {
        String rootCause = ExceptionUtils.getRootCauseMessage(ex);
        // getRootCauseMessage returns the innermost cause as "ClassName: message", so a broken
        // pipe wrapped in several exceptions still matches. Returning null leaves the request
        // marked as handled with no body written and nothing logged, because the client has
        // already gone.
        if (StringUtils.containsIgnoreCase(rootCause, "Broken pipe") || StringUtils.containsIgnoreCase(rootCause, "Unexpected EOF read on the socket")) {
            return null;
        }
        logger.error("Controller exception caught", ex);

        // An UnauthorizedException gets a bare 401 without an error body.
        if (ex instanceof UnauthorizedException) {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        // The stack trace is only included when r3-epmp-i.stacktrace-enabled is true; the default
        // is false.
        RESTError error = new RESTError.Builder()
                .setStacktraceEnabled(stacktraceEnabled)
                .setException(ex)
                .setMessage("Oops! - Exception caught in controller.")
                .setDeveloperMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage())
                .build();

        // The HTTP status is taken from the built error, so it depends on the exception passed to
        // the builder.
        return new ResponseEntity<>(error, error.getStatus());
    }
}
