/*
 * Base class for identity controllers that turns any exception thrown by a handler method into a
 * JSON error response. The status is chosen from the exception type, and the body is built by
 * JSONResponseBodyBuilder. Stack traces are included in the body only when the identity config
 * enables them.
 */
package com.lanretro.platform.identity;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.JSONResponseBodyBuilder;
import com.lanretro.platform.servicelib.exception.ServiceException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public class IDBaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(IDBaseController.class);
    protected final IdentityConfig identityConfig;

    /**
     * Constructor.
     *
     * @param identityConfig The identity config
     */
    @Autowired
    public IDBaseController(final IdentityConfig identityConfig) {
		this.identityConfig = identityConfig;
    }
    /**
     * The status is chosen by type. JSONException gives 400. TokenException and ServiceException
     * give the status they carry. Anything else gives 500.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> handleException(final Exception exception) {
    	HttpHeaders responseHeaders = new HttpHeaders();
    	responseHeaders.setContentType(MediaType.APPLICATION_JSON);
        final HttpStatus httpStatus;

        if (exception instanceof JSONException) {
            httpStatus = HttpStatus.BAD_REQUEST;
		} else
        if (exception instanceof TokenException) {
			// The numeric status must map to a standard HttpStatus for valueOf to accept it. For
			// example, 400 from a missing request body becomes BAD_REQUEST.
			httpStatus = HttpStatus.valueOf(((TokenException) exception).getStatus());
		}
        else if (exception instanceof ServiceException) {
            httpStatus = ((ServiceException)exception).getHttpStatus();
        }
        else {
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        // The exception is passed after the three placeholder values, so SLF4J logs its stack
        // trace as well.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Caught exception [{}] [{}], returning HTTP status [{}]", exception.getClass().getSimpleName(),
                    exception.getMessage(), httpStatus, exception);
        }

        // A null config is treated as disabled, so stack traces are left out of the response body
        // by default.
        final boolean isStackTraceEnabled = (identityConfig != null && identityConfig.getStackTraceEnabled());

        final String json = JSONResponseBodyBuilder.fromException(exception, httpStatus, isStackTraceEnabled);
        return new ResponseEntity<>(json, responseHeaders, httpStatus);
    }
}
