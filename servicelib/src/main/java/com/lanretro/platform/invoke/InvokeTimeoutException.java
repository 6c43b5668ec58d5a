/*
 * Thrown when no AMQP reply arrives, and for any IOException while executing an HTTP request.
 */
package com.lanretro.platform.invoke;

/**
 * Exception for Timeout.
 */
public class InvokeTimeoutException extends InvokeException{
    public InvokeTimeoutException(String message) {
        super(message);
    }

    public InvokeTimeoutException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
