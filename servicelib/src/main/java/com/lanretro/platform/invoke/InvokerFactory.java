package com.lanretro.platform.invoke;

/**
 *  Factory Interface for HTTP and AMQP Invoker.
 */
public interface InvokerFactory {
	/**
	 * Builds an invoker for the named remote service from configuration.
	 */
	Invoker makeInvoker(String serviceName) throws InvokeException;
}
