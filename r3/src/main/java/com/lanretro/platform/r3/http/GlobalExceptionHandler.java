/*
 * Application-wide Spring advice that turns a NoHandlerFoundException, which the dispatcher raises
 * when no handler matches a request, into a RESTError response whose HTTP status is read back from
 * the built error.
 */
package com.lanretro.platform.r3.http;

import com.lanretro.platform.r3.util.RESTError;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.NoHandlerFoundException;

@ControllerAdvice
public class GlobalExceptionHandler {
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<RESTError> handle(NoHandlerFoundException ex) {
        // Stack traces are always off here, whatever the controller's stacktrace-enabled setting
        // is, and the client sees only a fixed message.
        RESTError error = new RESTError.Builder()
                .setStacktraceEnabled(false)
                .setException(ex)
                .setMessage("Oops! - Unexpected error.")
                .build();
        return new ResponseEntity(error, error.getStatus());
    }
}
