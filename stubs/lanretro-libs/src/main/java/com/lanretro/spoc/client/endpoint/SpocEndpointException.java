package com.lanretro.spoc.client.endpoint;

/**
 * Stand-in for the SPOC client library's endpoint error, with a status code.
 */
public class SpocEndpointException extends Exception {

    public enum StatusCode { INVALID_ENTITY, HTTP_ERROR, IO_ERROR }

    private final StatusCode statusCode;

    public SpocEndpointException(StatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public SpocEndpointException(StatusCode statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
