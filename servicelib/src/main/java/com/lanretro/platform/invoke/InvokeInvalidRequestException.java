/*
 * Signals a request that cannot be sent; AMQPInvoker throws it when the request URI fails to
 * parse.
 */
package com.lanretro.platform.invoke;

/**
 * Exception for Request Invalid
 **/
public class InvokeInvalidRequestException extends InvokeException {
	public InvokeInvalidRequestException(String message) {
		super(message);
	}
	public InvokeInvalidRequestException(final String message, final Throwable throwable) {
		super(message, throwable);
	}
}
