/*
 * Wraps a RESTError in a checked exception so that one failure can be rendered either as an HTTP
 * response or as an AMQP error message. The static factories build the RESTError from a throwable
 * and fix its HTTP status: 413 for oversized entities, 400, 500, or any status the caller chooses.
 * Every factory uses the throwable's toString() as the message and passes the stacktrace flag to
 * the builder unchanged.
 */
package com.lanretro.platform.r3.exception;

import com.lanretro.platform.r3.amqp.MessageBuilder;
import com.lanretro.platform.r3.util.RESTError;

import org.springframework.amqp.core.Message;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class MessageProcessingError extends Exception {
    private final RESTError restError;

    public MessageProcessingError(final RESTError restError) {
        this.restError = restError;
    }

    @Override
    public String getMessage() {
        return String.format("status: %s, message: %s",  restError.getStatus(),   restError.getMessage());
    }

    public ResponseEntity<?> intoResponseEntity() {
        // Body and status both come from the same RESTError, so the response status always matches
        // restError.getStatus().
        return new ResponseEntity<>(this.restError,  restError.getStatus());
    }

    public Message intoMessage() {
        return MessageBuilder.buildErrorResponse(restError);
    }

    public static MessageProcessingError makeFromEntityTooLargeException(EntityTooLargeException e, boolean stacktraceEnabled) {
        return makeFromThrowable(e, HttpStatus.PAYLOAD_TOO_LARGE, stacktraceEnabled);
    }

    public static MessageProcessingError make400FromThrowable(Throwable e, boolean stacktraceEnabled) {
        return makeFromThrowable(e, HttpStatus.BAD_REQUEST, stacktraceEnabled);
    }

    public static MessageProcessingError make500FromThrowable(Throwable e, boolean stacktraceEnabled) {
        return makeFromThrowable(e, HttpStatus.INTERNAL_SERVER_ERROR, stacktraceEnabled);
    }

    /**
     * e must be non-null, because e.toString() is called to build the message; the other three
     * factories pass their throwable straight through to here.
     */
    public static MessageProcessingError makeFromThrowable(Throwable e, HttpStatus status, boolean stacktraceEnabled) {
        return new MessageProcessingError(new RESTError.Builder()
            .setStatus(status)  
            .setException(e)
            .setStacktraceEnabled(stacktraceEnabled)
            .setMessage(e.toString())
            .build());
    }
}
