/*
 * Checked base exception for the invoke package; InvokeInvalidRequestException and
 * InvokeTimeoutException extend it, and InvokerFactoryImpl throws it directly for lookup and
 * configuration failures.
 */
package com.lanretro.platform.invoke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Base exception for Invoke Package.
 */
public class InvokeException extends Exception {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvokeException.class);

    public InvokeException(final String message) {
        super(message);
    }

    public InvokeException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
