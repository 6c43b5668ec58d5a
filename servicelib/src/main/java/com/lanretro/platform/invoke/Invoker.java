package com.lanretro.platform.invoke;

/**
 * Invoker interface for both HTTP and AMQP call.
 */
public interface Invoker {
	/**
	 * The caller owns the returned response and must close it.
	 */
	InvokeResponse invoke(InvokeRequest request) throws InvokeTimeoutException,InvokeInvalidRequestException;
}
